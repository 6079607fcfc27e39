/*
 * Offers the code lens provider for every registered language and declares it dumb-aware, so it is
 * offered during indexing too; the provider's per-file server check decides where hints appear.
 */
package dev.j_a.ide.lsp.features.codeLenses

import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsProviderFactory
import com.intellij.lang.Language

class CodeLensInlayHintsProviderFactory : InlayHintsProviderFactory {
    override fun isDumbAware() = true
    override fun getProvidersInfoForLanguage(language: Language): List<InlayHintsProvider<out Any>> = listOf(CodeLensInlayHintsProvider)
    override fun getLanguages(): Iterable<Language> = Language.getRegisteredLanguages()
}
