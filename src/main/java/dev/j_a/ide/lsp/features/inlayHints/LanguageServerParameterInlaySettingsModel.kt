/*
 * Settings model exposing one language's LSP parameter inlay hints in the Parameters group, with
 * the same display name key as the parameter-kind declarative provider.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.lang.Language
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import org.eclipse.lsp4j.InlayHintKind

internal class LanguageServerParameterInlaySettingsModel(
    language: Language,
) : AbstractLanguageServerInlaySettingsModel(
    id = "lsp.inlaySettings.parameter",
    language = language,
    group = InlayGroup.PARAMETERS_GROUP,
    name = LanguageServerMessageBundle.i18n("inlay.type.parameter.name"),
    inlayHintKind = InlayHintKind.Parameter
)
