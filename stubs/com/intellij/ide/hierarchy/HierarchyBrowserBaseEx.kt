// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy

import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import javax.swing.JPanel
import javax.swing.JTree

/** A hierarchy of [myProject] in the Hierarchy tool window. */
abstract class HierarchyBrowserBase(protected val myProject: Project) : HierarchyBrowser {
    protected abstract fun getElementFromDescriptor(descriptor: HierarchyNodeDescriptor): PsiElement?
}

/**
 * A hierarchy with several views (e.g. callers and callees) of one base element, each a tree made by [createTrees];
 * [changeView] shows one, built from [createHierarchyTreeStructure]. The user reads the shown tree from
 * [currentRoot] down, expanding nodes with [shownChildren].
 */
abstract class HierarchyBrowserBaseEx(project: Project, element: PsiElement) : HierarchyBrowserBase(project) {
    private var hierarchyBase: PsiElement = element
    private val trees = HashMap<String, JTree>()
    private var structure: HierarchyTreeStructure? = null

    /** The type of the view shown, null before one is. */
    var currentViewType: String? = null
        private set

    init {
        createTrees(trees)
    }

    protected abstract fun createTrees(trees: MutableMap<in String, in JTree>)

    protected abstract fun isApplicableElement(element: PsiElement): Boolean

    protected abstract fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure?

    protected abstract fun getComparator(): Comparator<NodeDescriptor<*>>

    protected open fun createLegendPanel(): JPanel? = null

    /**
     * Ignores dndAware and always gives a plain JTree, where the platform gives a drag-and-drop
     * tree when it is true.
     */
    protected fun createTree(dndAware: Boolean): JTree = JTree()

    protected fun setHierarchyBase(element: PsiElement) {
        hierarchyBase = element
    }

    /** Shows the view [typeName] of the base element; a view the browser builds no tree for stays empty. */
    fun changeView(typeName: String) {
        currentViewType = typeName
        structure = if (typeName in trees) createHierarchyTreeStructure(typeName, hierarchyBase) else null
    }

    /** The root of the shown tree, null where none is shown. */
    fun currentRoot(): HierarchyNodeDescriptor? = structure?.rootElement?.also { root -> runReadAction { root.update() } }

    /** The children of [node] in the shown tree, updated and in the browser's order, as expanding it shows them (in the background, with read access). */
    fun shownChildren(node: HierarchyNodeDescriptor): List<HierarchyNodeDescriptor> = runReadAction {
        val children = structure?.getChildElements(node).orEmpty().filterIsInstance<HierarchyNodeDescriptor>()
        children.onEach { it.update() }.sortedWith(getComparator())
    }
}
