/*
 * Offers the one document color provider for every registered language, so whether colors appear
 * is decided per file by the provider rather than per language. It is also usable while indexes
 * are being built.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsProviderFactory
import com.intellij.lang.Language

internal class DocumentColorInlayProviderFactory : InlayHintsProviderFactory {
    override fun getProvidersInfoForLanguage(language: Language): List<InlayHintsProvider<*>> {
        return listOf(DocumentColorInlayProvider)
    }

    override fun getLanguages(): Iterable<Language> {
        return Language.getRegisteredLanguages()
    }

    override fun isDumbAware(): Boolean = true
}
