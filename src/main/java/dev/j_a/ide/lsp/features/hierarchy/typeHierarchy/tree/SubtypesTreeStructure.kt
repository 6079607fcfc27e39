/*
 * Builds the subtypes side of a type hierarchy tree by asking the language server for the subtypes
 * of each expanded item. Each returned item is wrapped in a TypeHierarchyItemAdapter, so its
 * children can be expanded the same way.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.TypeHierarchySubtypesParams

internal class SubtypesTreeStructure(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    adapter: LanguageServerTypeHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor
) : AbstractLanguageServerTreeStructure(project, serverConfiguration, adapter, baseNodeDescriptor) {

    init {
        // Passes the inherited base descriptor to setBaseElement so the tree is rooted at it.
        setBaseElement(myBaseDescriptor)
    }

    override suspend fun createChildrenRequest(parentItem: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem> {
        // Any other item type throws ClassCastException; the smart cast exposes the wrapped lsp4j
        // item for the request.
        parentItem as TypeHierarchyItemAdapter

        return serverConfiguration
            .server
            .textDocumentService
            .typeHierarchySubtypes(TypeHierarchySubtypesParams(parentItem.item))
            ?.map { TypeHierarchyItemAdapter(it) }
            ?: listOf()
    }
}
