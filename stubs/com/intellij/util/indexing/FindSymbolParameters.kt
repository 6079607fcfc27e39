// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

/** What a go-to popup searches: the text typed ([getLocalPatternName] without a qualifier) in [getSearchScope]. */
class FindSymbolParameters(private val completePattern: String, private val localPatternName: String, private val searchScope: GlobalSearchScope) {
    fun getProject(): Project = searchScope.project ?: error("$searchScope has no project")
    fun getCompletePattern(): String = completePattern
    fun getLocalPatternName(): String = localPatternName
    fun getSearchScope(): GlobalSearchScope = searchScope
}
