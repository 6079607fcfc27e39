/*
 * Runs a language server references search for one symbol and turns each reference it reports into
 * a non-declaration usage. findAll does the whole search eagerly and blocks its background thread.
 * forEach and findFirst iterate that finished list, so findFirst still waits for every reference.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.application.ReadActionProcessor
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.util.CommonProcessors
import com.intellij.util.Processor
import com.intellij.util.Query
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget

internal data class LanguageServerUsagesQuery(
  private val parameters: UsageSearchParameters,
) : Query<Usage> {
  override fun findAll(): Collection<Usage> {
    ThreadingAssertions.assertBackgroundThread()
    return runBlockingCancellable {
      // The cast holds because the searcher creates this query only for
      // LanguageServerSymbolSearchTarget targets.
      val target = readAction { parameters.target as LanguageServerSymbolSearchTarget }
      // If the symbol's configuration id no longer resolves in this project, the result is empty.
      val configuration = target.symbol.configurationId.find(parameters.project)
                          ?: return@runBlockingCancellable emptyList()
      val usages = mutableListOf<Usage>()
      // Only the server that produced the symbol is queried, starting at its start offset.
      LanguageServerReferencesSearch
        .processReferences(
          parameters.project,
          listOf(configuration),
          target.symbol.documentUri,
          target.symbol.documentTextRange.startOffset,
          false,
        ) { configuration, file, range ->
          val usageType = configuration.descriptor.clientCustomization.findUsagesSupport.findUsageType(file, range)
                          ?: LanguageServerUsageTypes.Reference
          // A reference is a usage, not the declaration.
          usages.add(LanguageServerPsiUsage(file, range, declaration = false, usageType))
          // Returning true keeps the search going, so every reference is collected.
          true
        }
      usages
    }
  }

  override fun findFirst(): Usage? {
    val processor = CommonProcessors.FindFirstProcessor<Usage>()
    forEach(processor)
    return processor.foundValue
  }

  override fun forEach(consumer: Processor<in Usage>): Boolean {
    // Each consumer call runs inside a read action.
    val processor = ReadActionProcessor.wrapInReadAction(consumer)
    findAll().forEach {
      if (!processor.process(it)) {
        // A false result from the consumer stops iteration and is passed back to the caller.
        return false
      }
    }
    return true
  }
}
