// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import javax.swing.JTree

/** A type hierarchy of [element]: the views of its whole hierarchy, of its supertypes and of its subtypes. */
abstract class TypeHierarchyBrowserBase(project: Project, element: PsiElement) : HierarchyBrowserBaseEx(project, element) {
    protected abstract fun isInterface(psiElement: PsiElement): Boolean

    protected abstract fun canBeDeleted(psiElement: PsiElement?): Boolean

    protected abstract fun getQualifiedName(psiElement: PsiElement): String

    /** One tree for each of the three views; [groupId] is their context menu. */
    protected fun createTreeAndSetupCommonActions(trees: MutableMap<in String, in JTree>, groupId: String) {
        // This stub ignores groupId; the IDE makes it the trees' context menu.
        listOf(getTypeHierarchyType(), getSupertypesHierarchyType(), getSubtypesHierarchyType()).forEach { trees[it] = createTree(true) }
    }

    companion object {
        @JvmStatic
        fun getTypeHierarchyType(): String = "Type hierarchy"

        @JvmStatic
        fun getSupertypesHierarchyType(): String = "Supertypes"

        @JvmStatic
        fun getSubtypesHierarchyType(): String = "Subtypes"
    }
}
