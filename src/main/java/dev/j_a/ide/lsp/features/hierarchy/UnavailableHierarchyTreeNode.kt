/*
 * Placeholder root node shown when hierarchy data can't be obtained: it has no parent, is marked
 * as base, never expands, uses an error icon and shows the support's unavailable-data message in
 * error style.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.icons.AllIcons
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.openapi.util.Comparing
import com.intellij.psi.PsiElement
import com.intellij.ui.SimpleTextAttributes

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport

import javax.swing.Icon

class UnavailableHierarchyTreeNode(project: Project, psiElement: PsiElement, private val hierarchySupport: LanguageServerHierarchySupport) : HierarchyNodeDescriptor(project, null, psiElement, true) {

    override fun isWasDeclaredAlwaysLeaf(): Boolean {
        return true
    }

    override fun getIcon(element: PsiElement): Icon {
        return AllIcons.Nodes.ErrorIntroduction
    }

    /**
     * The base update runs first, then its text is replaced by the message; a change in either one
     * is reported.
     */
    override fun update(): Boolean {
        val res = super.update()
        val oldText = myHighlightedText
        myHighlightedText = CompositeAppearance.single(hierarchySupport.unavailableDataMessage, SimpleTextAttributes.ERROR_ATTRIBUTES)
        return !Comparing.equal(oldText, myHighlightedText) || res
    }

}
