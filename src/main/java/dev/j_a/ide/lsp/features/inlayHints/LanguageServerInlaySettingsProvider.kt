/*
 * Feeds the inlay settings UI. The languages offered are the union of those each configured
 * language server declares for inlay hints, and every such language gets the same three models:
 * type, parameter and fallback.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.settings.InlayProviderSettingsModel
import com.intellij.codeInsight.hints.settings.InlaySettingsProvider
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerManager

@Suppress("UnstableApiUsage")
class LanguageServerInlaySettingsProvider : InlaySettingsProvider {
    override fun getSupportedLanguages(project: Project): Collection<Language> =
        LinkedHashSet<Language>().apply {
            // The LinkedHashSet drops languages listed by more than one server while keeping
            // first-seen order.
            for (serverConfig in LanguageServerManager.getInstance(project).serverConfigurations())
                addAll(serverConfig.descriptor.clientCustomization.inlayHintSupport.supportedLanguages)
        }

    override fun createModels(project: Project, language: Language): List<InlayProviderSettingsModel> = listOf(
        LanguageServerTypeInlaySettingsModel(language),
        LanguageServerParameterInlaySettingsModel(language),
        LanguageServerOtherInlaySettingsModel(language),
    )
}
