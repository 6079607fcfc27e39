// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement

/** Opens a kind of hierarchy (`com.intellij.callHierarchyProvider`, `com.intellij.typeHierarchyProvider`) for a language. */
interface HierarchyProvider {
    /** The element the hierarchy opens on, null where this provider has none in [dataContext]. */
    fun getTarget(dataContext: DataContext): PsiElement?

    fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser

    /** Called once the Hierarchy tool window shows [hierarchyBrowser]. */
    fun browserActivated(hierarchyBrowser: HierarchyBrowser)
}

/** What the Hierarchy tool window shows. */
interface HierarchyBrowser

/** Shown where a provider has no browser for an element: no hierarchy. */
class NotImplementedHierarchyBrowser(val element: PsiElement) : HierarchyBrowser
