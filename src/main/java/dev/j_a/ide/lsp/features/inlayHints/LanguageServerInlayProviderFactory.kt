/*
 * Registers three declarative inlay-hint providers for every language known to the IDE: one for
 * LSP type hints, one for parameter hints and a fallback for hints with no kind. Each provider id
 * is built from the kind and the language id. The same id is given both to the provider and to its
 * info record, so a settings lookup by id finds the provider that checks that id.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.InlayHintsProviderFactory
import com.intellij.codeInsight.hints.declarative.InlayProviderInfo
import com.intellij.lang.Language
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import org.eclipse.lsp4j.InlayHintKind

class LanguageServerInlayProviderFactory : InlayHintsProviderFactory {
    override fun getSupportedLanguages(): Set<Language> = Language.getRegisteredLanguages().toSet()

    override fun getProvidersForLanguage(language: Language): List<InlayProviderInfo> =
        createProviderInfos(language)

    /**
     * Rebuilds all three infos on each call and picks one by id, so an unknown id yields null.
     */
    override fun getProviderInfo(language: Language, providerId: String): InlayProviderInfo? =
        getProvidersForLanguage(language).find { it.providerId == providerId }

    private fun createProviderInfos(language: Language): List<InlayProviderInfo> =
        listOf(
            createInlayProviderInfo(language, InlayHintKind.Type),
            createInlayProviderInfo(language, InlayHintKind.Parameter),
            createInlayProviderInfo(language, null)     // A "fallback" provider providing inlays of neither kind
        )

    private fun createInlayProviderInfo(language: Language, inlayHintKind: InlayHintKind?): InlayProviderInfo {
        val name = when (inlayHintKind) {
            InlayHintKind.Type -> LanguageServerMessageBundle.i18n("inlay.type.type.name")
            InlayHintKind.Parameter -> LanguageServerMessageBundle.i18n("inlay.type.parameter.name")
            null -> LanguageServerMessageBundle.i18n("inlay.type.fallback.name")
        }
        val id = inlayHintProviderId(language, inlayHintKind)
        return InlayProviderInfo(
            provider = LanguageServerInlayProvider(id, inlayHintKind),
            providerId = id,
            options = emptySet(),
            isEnabledByDefault = true,
            providerName = name
        )
    }
}

private fun inlayHintProviderId(inlayHintKind: InlayHintKind?): String =
    "lsp.inlay." + (inlayHintKind?.name ?: "default")

/**
 * Example: the Type kind and a language with id `Foo` give `lsp.inlay.Type.Foo`, while a null kind
 * gives `lsp.inlay.default.Foo`.
 */
fun inlayHintProviderId(language: Language, inlayHintKind: InlayHintKind?): String =
    inlayHintProviderId(inlayHintKind) + "." + language.id
