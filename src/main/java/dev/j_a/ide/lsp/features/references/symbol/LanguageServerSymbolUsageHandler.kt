/*
 * Builds the find-usages search title from the symbol's text. It picks the message with the type
 * name only when symbolTypeName is non-null.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.find.usages.api.UsageHandler
import com.intellij.find.usages.api.UsageOptions

import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

/**
 * [UsageHandler] for a [LanguageServerSymbolSearchTarget] of a [symbol].
 */
data class LanguageServerSymbolUsageHandler(private val symbol: LanguageServerSourceSymbol) : UsageHandler {

    /**
     * An empty type name is still non-null, so it selects the name-with-type message.
     */
    override fun getSearchString(options: UsageOptions): String = if (symbol.symbolTypeName == null) {
        LanguageServerMessageBundle.i18n("usages.symbol.title.name", symbol.symbolText)
    } else {
        LanguageServerMessageBundle.i18n("usages.symbol.title.nameWithType", symbol.symbolText, symbol.symbolTypeName)
    }
}
