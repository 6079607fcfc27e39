// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy

import com.intellij.openapi.project.Project

/** The tree of a hierarchy view: its nodes are [HierarchyNodeDescriptor]s, each one's children built once it is expanded. */
abstract class HierarchyTreeStructure protected constructor(protected val myProject: Project, baseDescriptor: HierarchyNodeDescriptor) {
    protected var myBaseDescriptor: HierarchyNodeDescriptor = baseDescriptor
    private var myRoot: HierarchyNodeDescriptor = baseDescriptor

    /** Makes [baseElement] the base; the root is then its topmost ancestor, so that nodes already above it show above it. */
    protected fun setBaseElement(baseElement: HierarchyNodeDescriptor) {
        myBaseDescriptor = baseElement
        myRoot = generateSequence(baseElement) { it.parentDescriptor as? HierarchyNodeDescriptor }.last()
    }

    val rootElement: HierarchyNodeDescriptor
        get() = myRoot

    /**
     * The children of [descriptor]: those it holds already, else those [buildChildren] finds, then kept. A node whose
     * element is already on its path (a recursion) shows no children, so the tree does not grow without end.
     */
    fun getChildElements(descriptor: HierarchyNodeDescriptor): Array<out Any> {
        descriptor.cachedChildren?.let { return it }
        val ancestors = generateSequence(descriptor.parentDescriptor as? HierarchyNodeDescriptor) { it.parentDescriptor as? HierarchyNodeDescriptor }
        val children = if (ancestors.any { it.psiElement == descriptor.psiElement }) emptyArray() else buildChildren(descriptor)
        descriptor.cachedChildren = children
        return children
    }

    protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>
}
