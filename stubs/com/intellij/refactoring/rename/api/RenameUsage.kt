// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.refactoring.rename.api

import com.intellij.model.Pointer
import com.intellij.model.search.SearchParameters
import com.intellij.model.search.Searcher
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** A place that a rename changes; [declaration] where it declares the target. */
interface RenameUsage {
    fun createPointer(): Pointer<out RenameUsage>
    val declaration: Boolean
}

/** A usage at [range] of [file]. */
interface PsiRenameUsage : RenameUsage {
    val file: PsiFile
    val range: TextRange
}

/** A usage whose range the rename replaces with the new name. */
interface PsiModifiableRenameUsage : PsiRenameUsage {
    /**
     * The whole range is replaced; the platform edits through the usage's file updater.
     */
    override fun createPointer(): Pointer<out PsiModifiableRenameUsage>
}

/** A search for the usages of [target] that a rename changes. */
class RenameUsageSearchParameters(val project: Project, val target: RenameTarget) : SearchParameters<RenameUsage>

/** Extension point `com.intellij.searcher` with `forClass` [RenameUsageSearchParameters]: finds the usages of the targets it knows. */
interface RenameUsageSearcher : Searcher<RenameUsageSearchParameters, RenameUsage>
