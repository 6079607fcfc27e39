// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** A call hierarchy of [method]: the view of its callers and the view of its callees. */
abstract class CallHierarchyBrowserBase(project: Project, method: PsiElement) : HierarchyBrowserBaseEx(project, method) {
    companion object {
        @JvmStatic
        fun getCallerType(): String = "Callers"

        @JvmStatic
        fun getCalleeType(): String = "Callees"
    }
}
