/*
 * Builds the supertypes side of a type hierarchy tree by asking the language server for the
 * supertypes of each expanded item. Each result is wrapped in a TypeHierarchyItemAdapter so it can
 * be expanded in turn.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.TypeHierarchySupertypesParams

internal class SupertypesTreeStructure(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    adapter: LanguageServerTypeHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor
) : AbstractLanguageServerTreeStructure(project, serverConfiguration, adapter, baseNodeDescriptor) {

    override suspend fun createChildrenRequest(parentItem: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem> {
        // Any other item type throws ClassCastException; the smart cast exposes the wrapped lsp4j
        // item.
        parentItem as TypeHierarchyItemAdapter

        // A null server response becomes an empty list, so the node gets no children.
        return serverConfiguration
            .server
            .textDocumentService
            .typeHierarchySupertypes(TypeHierarchySupertypesParams(parentItem.item))
            ?.map { TypeHierarchyItemAdapter(it) }
            ?: listOf()
    }
}
