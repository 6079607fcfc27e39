package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewModelBase
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.DocumentSymbol

class LanguageServerStructureViewModel(
    private val serverConfiguration: LanguageServerConfiguration<*>,
    file: PsiFile,
    editor: Editor?,
) :
    StructureViewModelBase(
        file,
        editor,
        LanguageServerFileStructureTreeElement(serverConfiguration, file),
    ),
    StructureViewModel.ElementInfoProvider {
    override fun isAlwaysShowsPlus(element: StructureViewTreeElement): Boolean {
        return element is LanguageServerFileStructureTreeElement
    }

    override fun isAlwaysLeaf(element: StructureViewTreeElement?): Boolean {
        // A symbol with null or empty children is a leaf. The file root never is.
        return element is DocumentSymbolTreeElement && element.symbol.children.isNullOrEmpty()
    }

    override fun getCurrentEditorElement(): Any? {
        val editor = editor ?: return null
        val document = editor.document
        val caretOffset = editor.caretModel.offset
        val positionEncoding = serverConfiguration.positionEncoding

        // Collect matching symbol and pick the smallest one (i.e., a method rather than the class surrounding it)
        val matches = ArrayList<DocumentSymbolTreeElement>()

        for (child in root.children) {
            child.collectMatchingSymbols(matches) {
                // Positions are converted with the server's position encoding. Both ends are
                // inclusive, so a caret placed right after a symbol's last character still matches
                // it.
                val startOffset = positionEncoding.positionToOffset(document, it.range.start)
                val endOffset = positionEncoding.positionToOffset(document, it.range.end)
                startOffset <= caretOffset && caretOffset <= endOffset
            }
        }

        // Size is counted in lines; of symbols that span the same number of lines, the innermost (the
        // last one found) is picked. The value is the one of the symbol's node, so the tree finds it.
        return matches.asReversed().minByOrNull { it.symbol.range.end.line - it.symbol.range.start.line }?.value
    }

    private fun TreeElement.collectMatchingSymbols(
        target: MutableCollection<DocumentSymbolTreeElement>,
        filter: (DocumentSymbol) -> Boolean,
    ) {
        if (this is DocumentSymbolTreeElement && filter(symbol)) {
            target.add(this)
        }

        if (children.isEmpty()) return
        for (child in children) {
            // Only symbol elements are descended into, so any other child and its subtree is
            // skipped.
            if (child is DocumentSymbolTreeElement) {
                child.collectMatchingSymbols(target, filter)
            }
        }
    }
}
