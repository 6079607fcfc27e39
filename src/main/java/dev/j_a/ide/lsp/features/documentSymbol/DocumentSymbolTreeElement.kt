/*
 * Wraps an LSP DocumentSymbol as a structure view tree node that also serves as its own
 * presentation. Child nodes are built on request from the symbol's children. Each child gets a
 * named fake PSI element placed at that child's selection range, and this work is done under read
 * access. The node's value is that PSI element for a fixed set of kinds and the raw symbol
 * otherwise. Navigation opens the file at the selection start, converted with the same position
 * encoding used to build the elements.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.icons.AllIcons
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.descriptor.customization.ClientSymbolKindSupport
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.SymbolKind
import javax.swing.Icon

internal data class DocumentSymbolTreeElement(
    private val file: PsiFile,
    internal val symbol: DocumentSymbol,
    private val symbolPsiElement: PsiElement?,
    private val iconProvider: ClientSymbolKindSupport,
    private val positionEncoding: PositionEncoding,
) : StructureViewTreeElement, ItemPresentation {

    companion object {
        // Symbol kinds whose PSI element is used as the tree value
        private val symbolKindsForUpDown = setOf(
            SymbolKind.Class,
            SymbolKind.Constructor,
            SymbolKind.Enum,
            SymbolKind.Interface,
            SymbolKind.Function,
            SymbolKind.Method,
            SymbolKind.Struct,
        )

        /**
         * Converts the symbol's selection range, not its full range, into a text range and names
         * the fake element after the symbol. Returns null when the file has no document, so
         * callers must accept a missing element.
         */
        fun createSymbolPsiElement(
            file: PsiFile,
            positionEncoding: PositionEncoding,
            symbol: DocumentSymbol,
        ): PsiElement? {
            ThreadingAssertions.assertReadAccess()
            val document = file.viewProvider.document ?: return null
            val range = rangeToTextRange(positionEncoding, document, symbol.getSelectionRange())

            return NamedLanguageServerFakePsiElement(file, range, symbol.getName(), null)
        }
    }

    override fun getPresentation(): ItemPresentation {
        return this
    }

    /**
     * When no PSI element could be built, the symbol is returned even for the listed kinds. A
     * Method with an element yields the element, while a Variable always yields the
     * DocumentSymbol.
     */
    override fun getValue(): Any {
        return if (symbolPsiElement != null && symbolKindsForUpDown.contains(symbol.kind)) {
            symbolPsiElement
        } else {
            symbol
        }
    }

    /**
     * For name "foo" and detail "(int)" the text is "foo (int)". A null or empty detail gives just
     * "foo".
     */
    override fun getPresentableText(): String? {
        return if (symbol.getDetail().isNullOrEmpty()) {
            symbol.getName()
        } else {
            "${symbol.getName()} ${symbol.getDetail()}"
        }
    }

    /**
     * The flag is ignored, and a kind with no icon from the support falls back to the empty node
     * icon.
     */
    override fun getIcon(unused: Boolean): Icon {
        return iconProvider.icon(symbol.getKind()) ?: AllIcons.Nodes.EmptyNode
    }

    override fun canNavigate(): Boolean {
        return true
    }

    override fun canNavigateToSource(): Boolean {
        return true
    }

    override fun navigate(requestFocus: Boolean) {
        // Nothing happens when the file has no virtual file. The position is converted with the
        // server's encoding, since an editor column counts neither its units nor tabs alike.
        file.virtualFile
            ?.let {
                OpenFileDescriptor(
                    file.project,
                    it,
                    positionEncoding.positionToOffset(file.fileDocument, symbol.getSelectionRange().getStart()),
                )
            }
            ?.navigate(requestFocus)
    }

    /**
     * Children are rebuilt on every call rather than cached. Null and empty child lists return
     * before read access is asserted, so leaf nodes need no read lock.
     */
    override fun getChildren(): Array<TreeElement> {
        if (symbol.getChildren() == null || symbol.getChildren().isEmpty()) {
            return emptyArray()
        }

        ThreadingAssertions.assertReadAccess()
        val elements = ArrayList<TreeElement>(symbol.getChildren().size)
        for (documentSymbol in symbol.getChildren()) {
            // Each child takes its element from its own selection range and may get null, while
            // reusing the parent's file, encoding and icon support.
            val psiElement = createSymbolPsiElement(file, positionEncoding, documentSymbol)
            elements.add(
                DocumentSymbolTreeElement(file, documentSymbol, psiElement, iconProvider, positionEncoding),
            )
        }

        return elements.toTypedArray()
    }
}
