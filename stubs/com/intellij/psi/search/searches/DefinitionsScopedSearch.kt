// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi.search.searches

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope

/** The search of the definitions (implementations) of an element: extension point `com.intellij.definitionsScopedSearch`. */
object DefinitionsScopedSearch {
    class SearchParameters(val element: PsiElement, val scope: SearchScope) {
        val project: Project get() = element.project
    }
}
