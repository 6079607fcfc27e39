/*
 * Resolves LSP snippet variable names to text taken from the current completion insertion. The
 * sources are the editor selection, the document line holding the insertion's tail offset, the
 * word around that offset, and the PSI file's name and paths. getValue maps each supported name to
 * one of the private InsertionContext extensions below. Any other name returns null, so
 * CompletionSnippets falls back to defaults or placeholders. Callers must hold read access.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWordSelectionSupport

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
    override fun getValue(variableName: String): String? {
        // Every branch reads the document, editor or PSI file, so a call made outside a read
        // action fails here first.
        ThreadingAssertions.assertReadAccess()
        return when (variableName) {
            CompletionSnippets.TM_SELECTED_TEXT -> context.selectedText()
            CompletionSnippets.TM_CURRENT_LINE -> context.currentLineContent()
            CompletionSnippets.TM_CURRENT_WORD -> context.currentWord(clientCustomization.wordSelectionSupport)
            CompletionSnippets.TM_LINE_INDEX -> context.currentLineZeroBased().toString()
            CompletionSnippets.TM_LINE_NUMBER -> context.currentLineOneBased().toString()
            CompletionSnippets.TM_FILENAME_BASE -> context.currentFileNameBase()
            CompletionSnippets.TM_FILENAME -> context.currentFileName()
            CompletionSnippets.TM_FILEPATH -> context.currentFilePath()
            CompletionSnippets.TM_DIRECTORY -> context.currentDirectoryPath()
            else -> null
        }
    }
}

/**
 * With no selection the result is "" rather than null, so TM_SELECTED_TEXT always resolves.
 */
private fun InsertionContext.selectedText() = editor.selectionModel.selectedText ?: ""

/**
 * Uses tailOffset, the end of the inserted completion, rather than the caret or the start offset.
 */
private fun InsertionContext.currentLineZeroBased() = document.getLineNumber(this.tailOffset)

private fun InsertionContext.currentLineOneBased() = currentLineZeroBased() + 1

private fun InsertionContext.currentLineContent(): String {
    val lineZeroBased = currentLineZeroBased()
    // The range runs from line start to line end, so the line break itself is not included.
    return TextRange(document.getLineStartOffset(lineZeroBased), document.getLineEndOffset(lineZeroBased))
        .substring(document.text)
}

private fun InsertionContext.currentWord(wordSelection: ClientWordSelectionSupport): String {
    // The word range comes from the client's word selection support; if no word is found, the
    // value is "".
    val relativeRange = wordSelection.expandToWord(this.document, this.tailOffset, this.file) ?: return ""
    return relativeRange.substring(this.document.text)
}

private fun InsertionContext.currentFileName() = this.file.name

/**
 * For example, "Main.kt" gives "Main".
 */
private fun InsertionContext.currentFileNameBase() = FileUtilRt.getNameWithoutExtension(this.file.name)

private fun InsertionContext.currentDirectoryPath(): String {
    val file = this.file.virtualFile
    // A file without a virtual file or without a parent resolves to "".
    val parent = file?.parent ?: return ""
    // A file system that offers no NIO path also yields "".
    return parent.fileSystem.getNioPath(parent)?.toString() ?: ""
}

private fun InsertionContext.currentFilePath(): String {
    val file = this.file.virtualFile ?: return ""
    return file.fileSystem.getNioPath(file)?.toString() ?: ""
}
