/*
 * Settings model for LSP inlay hints that carry no kind, placed in the Other group and matching
 * the fallback provider's null kind and display name.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.lang.Language
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

internal class LanguageServerOtherInlaySettingsModel(language: Language) : AbstractLanguageServerInlaySettingsModel(
    id = "lsp.inlaySettings.other",
    language = language,
    group = InlayGroup.OTHER_GROUP,
    name = LanguageServerMessageBundle.i18n("inlay.type.fallback.name"),
    inlayHintKind = null
)
