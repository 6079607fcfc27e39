package dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import dev.j_a.ide.lsp.api.features.hierarchy.findHierarchyServer
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CallHierarchyItemAdapter

/** How the call hierarchy of a server's files opens and how its callers and callees read. */
open class LanguageServerCallHierarchySupport : LanguageServerHierarchySupport() {
    override fun updateAppearance(item: LanguageServerHierarchyItem, appearance: CompositeAppearance, element: PsiElement?) {
        // Every item of the call hierarchy's tree is a CallHierarchyItemAdapter; any other item
        // fails this cast with a ClassCastException.
        val call = item as CallHierarchyItemAdapter
        // Name, detail and kind come from the adapter, the place from the item.
        updateAppearance(appearance, item, call.name, call.detail, call.kind)
    }

    /**
     * The call hierarchy has no registration request, so only the server's static capability
     * counts; a later registration is not seen.
     */
    companion object {
        /** The server that offers the call hierarchy of the context's file, null where none does. */
        fun find(dataContext: DataContext): LanguageServerConfiguration<*>? =
            findHierarchyServer(dataContext, ServerFeatures.TextDocument.callHierarchy, ClientFeatures.TextDocument.callHierarchy)

        /** The server that offers the call hierarchy of [element]'s file, null where none does. */
        fun find(element: PsiElement): LanguageServerConfiguration<*>? =
            findHierarchyServer(element, ServerFeatures.TextDocument.callHierarchy, ClientFeatures.TextDocument.callHierarchy)
    }
}
