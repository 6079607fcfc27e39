// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.find.usages.api

import com.intellij.model.Pointer
import com.intellij.model.search.SearchParameters
import com.intellij.model.search.Searcher
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.usages.impl.rules.UsageType

/** A usage of a search target; [declaration] where it declares the target. */
interface Usage {
    fun createPointer(): Pointer<out Usage>
    val declaration: Boolean
}

/** A usage at [range] of [file], of [usageType] where known. */
interface PsiUsage : Usage {
    override fun createPointer(): Pointer<out PsiUsage>
    val file: PsiFile
    val range: TextRange
    val usageType: UsageType? get() = null
}

/** A search for the usages of [target] in [project]. */
class UsageSearchParameters(val project: Project, val target: SearchTarget) : SearchParameters<Usage>

/** Extension point `com.intellij.searcher` with `forClass` [UsageSearchParameters]: finds usages of the targets it knows. */
interface UsageSearcher : Searcher<UsageSearchParameters, Usage>
