/*
 * Settings model exposing one language's LSP type inlay hints in the Types group, reusing the
 * display name key of the type-kind declarative provider.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.lang.Language
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import org.eclipse.lsp4j.InlayHintKind

internal class LanguageServerTypeInlaySettingsModel(language: Language) : AbstractLanguageServerInlaySettingsModel(
    id = "lsp.inlaySettings.type",
    language = language,
    group = InlayGroup.TYPES_GROUP,
    name = LanguageServerMessageBundle.i18n("inlay.type.type.name"),
    inlayHintKind = InlayHintKind.Type
)
