/*
 * Offers find-usages handlers only for language-server usage targets, and only for full
 * find-usages requests.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.psi.PsiElement

internal class LanguageServerFindUsagesHandlerFactory : FindUsagesHandlerFactory() {

    override fun canFindUsages(element: PsiElement): Boolean = element is LanguageServerUsageTargetElement

    override fun createFindUsagesHandler(
        element: PsiElement,
        forHighlightUsages: Boolean
    ): FindUsagesHandler? {
        // Highlight-usages requests get null; the cast relies on canFindUsages having accepted the
        // element.
        return when (forHighlightUsages) {
            true -> null
            else -> LanguageServerFindUsagesHandler(element as LanguageServerUsageTargetElement)
        }
    }
}
