// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.declarative

import com.intellij.lang.Language

/** Offers declarative hint providers per language (`codeInsight.declarativeInlayProviderFactory`). */
interface InlayHintsProviderFactory {
    fun getSupportedLanguages(): Set<Language>
    fun getProvidersForLanguage(language: Language): List<InlayProviderInfo>
    fun getProviderInfo(language: Language, providerId: String): InlayProviderInfo?
}

class InlayProviderInfo(
    val provider: InlayHintsProvider,
    val providerId: String,
    val options: Set<Any>,
    val isEnabledByDefault: Boolean,
    val providerName: String,
)
