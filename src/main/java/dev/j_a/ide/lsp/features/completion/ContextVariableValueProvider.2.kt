package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtilRt

import dev.j_a.ide.lsp.api.descriptor.customization.ClientWordSelectionSupport

/**
 * Falls back to an empty string when the editor has no selection.
 */
private fun InsertionContext.selectedText() = editor.selectionModel.selectedText ?: ""

/**
 * Uses the tail offset, so the line is the one where the inserted item ends.
 */
private fun InsertionContext.currentLineZeroBased() = document.getLineNumber(this.tailOffset)

private fun InsertionContext.currentLineOneBased() = currentLineZeroBased() + 1

private fun InsertionContext.currentLineContent(): String {
    val lineZeroBased = currentLineZeroBased()
    return TextRange(document.getLineStartOffset(lineZeroBased), document.getLineEndOffset(lineZeroBased))
        .substring(document.text)
}

private fun InsertionContext.currentWord(wordSelection: ClientWordSelectionSupport): String {
    // An empty string stands for "no word found" when the range cannot be expanded.
    val relativeRange = wordSelection.expandToWord(this.document, this.tailOffset, this.file) ?: return ""
    return relativeRange.substring(this.document.text)
}

private fun InsertionContext.currentFileName() = this.file.name

private fun InsertionContext.currentFileNameBase() = FileUtilRt.getNameWithoutExtension(this.file.name)

private fun InsertionContext.currentDirectoryPath(): String {
    val file = this.file.virtualFile
    val parent = file?.parent ?: return ""
    // getNioPath returns null for file systems without a local path, and then an empty string is
    // used.
    return parent.fileSystem.getNioPath(parent)?.toString() ?: ""
}

private fun InsertionContext.currentFilePath(): String {
    val file = this.file.virtualFile ?: return ""
    return file.fileSystem.getNioPath(file)?.toString() ?: ""
}
