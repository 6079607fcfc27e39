package dev.j_a.ide.lsp.api.features.hierarchy

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.ui.SimpleTextAttributes
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.customization.ClientSymbolKindSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWordSelectionSupport
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.SymbolKind

/** How a hierarchy of a server's items is opened and how its nodes read. */
abstract class LanguageServerHierarchySupport {
    /**
     * Finds the word around the caret that a hierarchy opens on.
     */
    private val words = ClientWordSelectionSupport()
    private val symbolKinds = ClientSymbolKindSupport()

    /** Shown, as an error, in place of the hierarchy where the server has no item at the element. */
    open val unavailableDataMessage: String
        get() = LanguageServerMessageBundle.i18n("hierarchy.unavailable")

    /** Fills [appearance], the text and icon of the node of [item]; [element] is the node's element. */
    abstract fun updateAppearance(item: LanguageServerHierarchyItem, appearance: CompositeAppearance, element: PsiElement?)

    /** The element a hierarchy opens on: the word at the caret of the context's editor, null where there is none. */
    open fun findTargetElement(dataContext: DataContext): PsiElement? {
        // Without an editor and its file in the context no hierarchy opens.
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return null
        val file = CommonDataKeys.PSI_FILE.getData(dataContext) ?: return null
        // Where no word is found at the caret offset there is no element.
        val word = words.expandToWord(editor.document, editor.caretModel.offset, file) ?: return null
        // The element covers just the word and is named by its text, so the servers are asked at
        // that word.
        return NamedLanguageServerFakePsiElement(file, word, editor.document.getText(word))
    }

    /** Whether a hierarchy can open on [element]: the servers are asked at a named element's place. */
    open fun isApplicableElement(element: PsiElement): Boolean = element is PsiNamedElement

    /** The node text of an item: its [name], then its [detail] and its place (`file:line`) greyed, and the icon of its [kind]. */
    protected fun updateAppearance(appearance: CompositeAppearance, item: LanguageServerHierarchyItem, name: String, detail: String?, kind: SymbolKind) {
        appearance.ending.addText(name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
        // A blank detail is left out; two spaces set each greyed part apart from the one before.
        detail?.takeIf { it.isNotBlank() }?.let { appearance.ending.addText("  $it", SimpleTextAttributes.GRAYED_ATTRIBUTES) }
        // LSP lines start at 0 and the shown place at 1: a start line of 9 reads `:10`.
        val place = "${DocumentUri.of(item.uri).getUriFileName()}:${item.range.start.line + 1}"
        appearance.ending.addText("  $place", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        appearance.icon = symbolKinds.icon(kind)
    }
}

/** The first server of the context's file that offers [serverFeature] while the IDE announced [clientFeature]. */
internal fun findHierarchyServer(dataContext: DataContext, serverFeature: ServerFeature<*>, clientFeature: ClientFeature): LanguageServerConfiguration<*>? =
    findHierarchyServer(CommonDataKeys.PROJECT.getData(dataContext), CommonDataKeys.PSI_FILE.getData(dataContext)?.virtualFile, serverFeature, clientFeature)

/** The first server of [element]'s file that offers [serverFeature] while the IDE announced [clientFeature]. */
internal fun findHierarchyServer(element: PsiElement, serverFeature: ServerFeature<*>, clientFeature: ClientFeature): LanguageServerConfiguration<*>? =
    findHierarchyServer(element.project, element.containingFile?.virtualFile, serverFeature, clientFeature)

/**
 * Without a project or a file there is no server to ask.
 */
private fun findHierarchyServer(project: Project?, file: VirtualFile?, serverFeature: ServerFeature<*>, clientFeature: ClientFeature): LanguageServerConfiguration<*>? {
    if (project == null || file == null) return null
    // Where several servers offer the feature, only the first one found is used.
    return LanguageServerManager.getInstance(project).findServerConfigurations { it.isSupported(file, serverFeature, clientFeature) }.firstOrNull()
}
