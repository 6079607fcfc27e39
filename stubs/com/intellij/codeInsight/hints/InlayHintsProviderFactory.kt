// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints

import com.intellij.lang.Language

/** Offers inlay providers for languages (`codeInsight.inlayProviderFactory`). */
interface InlayHintsProviderFactory {
    fun getProvidersInfoForLanguage(language: Language): List<InlayHintsProvider<*>>
    fun getLanguages(): Iterable<Language>

    /** Whether the providers may run while indexes are built; the stand-in builds none. */
    fun isDumbAware(): Boolean = false
}
