package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization

/**
 * Provides concrete LSP snippet variable values that are derived from the current [InsertionContext].
 *
 * Besides the common completion context values (`TM_SELECTED_TEXT`, `TM_CURRENT_LINE`,
 * `TM_CURRENT_WORD`, ...), this implementation supports the file based variables
 * `TM_FILEPATH`, `TM_FILENAME`, `TM_FILENAME_BASE` and `TM_DIRECTORY`.
 */
class ContextVariableValueProvider(
    private val clientCustomization: ClientCustomization,
    private val context: InsertionContext
) : CompletionSnippets.VariableValueProvider {
    /**
     * Callers must hold read access, which the assertion enforces. Any name not listed returns
     * null, which makes the snippet fall back to its default or to an editable placeholder holding
     * the name.
     */
    override fun getValue(variableName: String): String? {
        ThreadingAssertions.assertReadAccess()
        return when (variableName) {
            CompletionSnippets.TM_SELECTED_TEXT -> selectedText(context)
            CompletionSnippets.TM_CURRENT_LINE -> currentLineContent(context)
            CompletionSnippets.TM_CURRENT_WORD -> currentWord(context, clientCustomization.wordSelectionSupport)
            // The line index and the line number come from separate helpers and are inserted as
            // decimal text.
            CompletionSnippets.TM_LINE_INDEX -> currentLineZeroBased(context).toString()
            CompletionSnippets.TM_LINE_NUMBER -> currentLineOneBased(context).toString()
            CompletionSnippets.TM_FILENAME_BASE -> currentFileNameBase(context)
            CompletionSnippets.TM_FILENAME -> currentFileName(context)
            CompletionSnippets.TM_FILEPATH -> currentFilePath(context)
            CompletionSnippets.TM_DIRECTORY -> currentDirectoryPath(context)
            else -> null
        }
    }
}
