// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.settings

import com.intellij.lang.Language
import com.intellij.openapi.project.Project

/** Adds entries to the inlay settings (`config.inlaySettingsProvider`). */
interface InlaySettingsProvider {
    fun getSupportedLanguages(project: Project): Collection<Language>
    fun createModels(project: Project, language: Language): List<InlayProviderSettingsModel>
}
