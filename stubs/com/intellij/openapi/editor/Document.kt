// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

/** Text with a line index; offsets count UTF-16 chars and lines end with `\n`. */
interface Document : UserDataHolder {
    val text: String
    val charsSequence: CharSequence
    val textLength: Int
    val lineCount: Int
    val modificationStamp: Long
    val isInBulkUpdate: Boolean
    val isWritable: Boolean

    fun getText(range: TextRange): String = range.substring(text)
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun createRangeMarker(range: TextRange): RangeMarker = createRangeMarker(range.startOffset, range.endOffset)
    fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun setText(text: CharSequence)
    fun addDocumentListener(listener: DocumentListener)
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
}

/** A range of a document that follows its edits. */
interface RangeMarker {
    val document: Document
    val startOffset: Int
    val endOffset: Int
    val isValid: Boolean
    val textRange: TextRange get() = TextRange(startOffset, endOffset)
    fun dispose()
}

class ReadOnlyModificationException(document: Document, message: String?) : RuntimeException(message ?: "Document is read-only: $document")
