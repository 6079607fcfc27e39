/*
 * Connects language server symbols to the platform's usage search: a
 * LanguageServerSymbolSearchTarget gets one LanguageServerUsagesQuery, and any other target gets
 * no requests from this searcher.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.find.usages.api.UsageSearcher
import com.intellij.util.Query
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget

internal class LanguageServerUsagesSearcher : UsageSearcher {
  override fun collectSearchRequests(parameters: UsageSearchParameters): Collection<Query<out Usage>> {
    return when (parameters.target) {
      is LanguageServerSymbolSearchTarget -> listOf(LanguageServerUsagesQuery(parameters))
      else -> emptyList()
    }
  }
}
