package dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import dev.j_a.ide.lsp.api.features.hierarchy.LazyHierarchyPsiElement
import dev.j_a.ide.lsp.api.features.hierarchy.findHierarchyServer
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.TypeHierarchyItemAdapter
import org.eclipse.lsp4j.SymbolKind

/** How the type hierarchy of a server's files opens and how its types read. */
open class LanguageServerTypeHierarchySupport : LanguageServerHierarchySupport() {
    override fun updateAppearance(item: LanguageServerHierarchyItem, appearance: CompositeAppearance, element: PsiElement?) {
        // Every item of the type hierarchy's tree is a TypeHierarchyItemAdapter; any other item
        // fails this cast.
        val type = item as TypeHierarchyItemAdapter
        // Name, detail and kind come from the adapter; the greyed place from the item's URI and
        // range.
        updateAppearance(appearance, item, type.name, type.detail, type.kind)
    }

    /** Whether [element] is the element of an interface the server reported. */
    open fun isInterface(element: PsiElement): Boolean =
        ((element as? LazyHierarchyPsiElement)?.item as? TypeHierarchyItemAdapter)?.kind == SymbolKind.Interface

    /** Types are the server's: the hierarchy deletes none. */
    open fun canBeDeleted(element: PsiElement): Boolean = false

    /** The qualified name of [element]'s type; null where the server gives none, so that its name is used. */
    open fun getQualifiedName(element: PsiElement): String? = null

    /**
     * Servers are found by the prepare capability, which counts only when announced statically, so
     * a later registration is not seen; the IDE must have announced typeHierarchy too.
     */
    companion object {
        /** The server that offers the type hierarchy of the context's file, null where none does. */
        fun find(dataContext: DataContext): LanguageServerConfiguration<*>? =
            findHierarchyServer(dataContext, ServerFeatures.TextDocument.typeHierarchyPrepare, ClientFeatures.TextDocument.typeHierarchy)

        /** The server that offers the type hierarchy of [element]'s file, null where none does. */
        fun find(element: PsiElement): LanguageServerConfiguration<*>? =
            findHierarchyServer(element, ServerFeatures.TextDocument.typeHierarchyPrepare, ClientFeatures.TextDocument.typeHierarchy)
    }
}
