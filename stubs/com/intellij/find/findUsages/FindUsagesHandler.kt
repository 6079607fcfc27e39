// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.find.findUsages

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTarget
import com.intellij.util.Processor

/** Finds the usages of [psiElement] for Find Usages. */
abstract class FindUsagesHandler(val psiElement: PsiElement) {
    val project: Project get() = psiElement.project

    /** Hands each usage of [element] to [processor]; false where the search did not complete. */
    abstract fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean
}

/** What Find Usages searches for; the stand-in searches all usages in the project. */
open class FindUsagesOptions

/** Extension point `com.intellij.findUsagesHandlerFactory`: the handlers of the elements a plugin searches itself. */
abstract class FindUsagesHandlerFactory {
    abstract fun canFindUsages(element: PsiElement): Boolean
    abstract fun createFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler?
}

/** An [element] whose usages are searched. */
class PsiElement2UsageTargetAdapter(val element: PsiElement, highlightUsages: Boolean) : UsageTarget
