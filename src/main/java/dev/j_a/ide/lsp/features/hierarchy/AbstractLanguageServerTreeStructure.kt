/*
 * Builds hierarchy tree levels by asking the language server for the children of each expanded
 * node. Subclasses supply the request in createChildrenRequest, and buildChildren turns each
 * returned item into a fake PSI element and a LanguageServerHierarchyNodeDescriptor. Each child's
 * index records the server's order for later sorting.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport

import kotlinx.coroutines.runBlocking

@Suppress("UnstableApiUsage")
abstract class AbstractLanguageServerTreeStructure(
    project: Project,
    protected val serverConfiguration: LanguageServerConfiguration<*>,
    private val adapter: LanguageServerHierarchySupport,
    baseNodeDescriptor: HierarchyNodeDescriptor
) : HierarchyTreeStructure(project, baseNodeDescriptor) {

    /**
     * Returns the child items of parentItem; the order of this list becomes each child
     * descriptor's index.
     */
    protected abstract suspend fun createChildrenRequest(parentItem: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem>

    override fun buildChildren(parentDescriptor: HierarchyNodeDescriptor): Array<Any> {
        // Every descriptor in this tree must be a LanguageServerHierarchyNodeDescriptor, or the
        // cast throws; a descriptor without an item gets no children.
        val item = (parentDescriptor as LanguageServerHierarchyNodeDescriptor).item ?: return emptyArray()
        // blocks until the language server has answered the children request
        return runBlocking {
            createChildrenRequest(item).mapIndexed { index, childItem ->
                val childPsiElement = childItem.createFakePsiElement(myProject, serverConfiguration)
                // Children are never base nodes, and the index lets NODE_DESCRIPTOR_COMPARATOR
                // restore server order, e.g. the third returned item gets index 2.
                LanguageServerHierarchyNodeDescriptor(myProject, parentDescriptor, false, adapter, childPsiElement, childItem).apply { this.index = index }
            }.toTypedArray()
        }
    }

}
