/*
 * Tree structure for the unavailable case, with an UnavailableHierarchyTreeNode as root and no
 * levels below it, so the view shows only the message.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport

class UnavailableHierarchyTreeStructure(
    project: Project,
    psiElement: PsiElement,
    hierarchySupport: LanguageServerHierarchySupport
) : HierarchyTreeStructure(project, UnavailableHierarchyTreeNode(project, psiElement, hierarchySupport)) {

    /**
     * No descriptor ever gets children.
     */
    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any> = emptyArray()

}
