/*
 * Supplies the description of language-server usage targets, asking the client customization's
 * find-usages support first and falling back to a bundled string only for the usage-view type
 * location.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageViewTypeLocation

import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

internal class LanguageServerElementDescriptionProvider : ElementDescriptionProvider {

    override fun getElementDescription(
        element: PsiElement,
        location: ElementDescriptionLocation
    ): String? {
        // Other elements get null, so other providers can answer; a null at any step of the
        // customization chain falls through to the location check.
        return when (element) {
            !is LanguageServerUsageTargetElement -> null

            else -> element.configuration?.descriptor?.clientCustomization?.findUsagesSupport?.getElementDescription(element, location) ?: when (location) {
                is UsageViewTypeLocation -> LanguageServerMessageBundle.i18n("usage.usageViewType.elementDescription")
                else -> null
            }
        }
    }
}
