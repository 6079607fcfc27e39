// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** A document held in memory; listeners hear of each change before and after it. */
class DocumentImpl(text: CharSequence, override val isWritable: Boolean = true) : UserDataHolderBase(), DocumentEx {
    private val buffer = StringBuilder(text)
    private var lineStarts = computeLineStarts()
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    private val markers = CopyOnWriteArrayList<RangeMarkerImpl>()

    override val text: String get() = synchronized(buffer) { buffer.toString() }
    override val charsSequence: CharSequence get() = text
    override val textLength: Int get() = synchronized(buffer) { buffer.length }
    override val lineCount: Int get() = lineStarts.size
    override var modificationStamp: Long = stamps.incrementAndGet()
        private set
    override var modificationSequence: Int = 0
        private set
    override var isInBulkUpdate: Boolean = false
        private set

    private fun computeLineStarts(): IntArray {
        val starts = ArrayList<Int>().apply { add(0) }
        buffer.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1) }
        return starts.toIntArray()
    }

    override fun getLineNumber(offset: Int): Int {
        // An offset outside the document throws IllegalArgumentException here, whereas the
        // platform's DocumentImpl throws IndexOutOfBoundsException for it.
        require(offset in 0..textLength) { "Offset $offset outside the document (0..$textLength)" }
        val index = lineStarts.binarySearch(offset)
        return if (index >= 0) index else -index - 2
    }

    override fun getLineStartOffset(line: Int): Int {
        require(line in lineStarts.indices) { "Line $line outside the document (0..${lineStarts.size - 1})" }
        return lineStarts[line]
    }

    override fun getLineEndOffset(line: Int): Int =
        if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else getLineStartOffset(line).let { textLength }

    override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker =
        RangeMarkerImpl(this, startOffset, endOffset).also { markers.add(it) }

    override fun insertString(offset: Int, s: CharSequence) = replace(offset, offset, s)
    override fun deleteString(startOffset: Int, endOffset: Int) = replace(startOffset, endOffset, "")
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) = replace(startOffset, endOffset, s)
    override fun setText(text: CharSequence) = replace(0, textLength, text)

    /**
     * Unlike the platform's DocumentImpl, which by default asserts write access before each
     * change, this stub makes no threading check itself; only the checks done by its listeners
     * apply.
     */
    private fun replace(start: Int, end: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this, null)
        require(start in 0..end && end <= textLength) { "Invalid range [$start, $end) of a document of length $textLength" }
        require('\r' !in s) { "Wrong line separators: a document holds \\n only" }
        val whole = start == 0 && end == textLength
        val event = object : DocumentEvent(this) {
            override val offset = start
            override val oldLength = end - start
            override val oldFragment: CharSequence = buffer.substring(start, end)
            override val newFragment: CharSequence = s.toString()
            override val isWholeTextReplaced = whole
        }
        listeners.forEach { it.beforeDocumentChange(event) }
        synchronized(buffer) {
            buffer.replace(start, end, s.toString())
            lineStarts = computeLineStarts()
            modificationStamp = stamps.incrementAndGet()
            modificationSequence++
        }
        markers.forEach { it.update(start, end, s.length) }
        listeners.forEach { it.documentChanged(event) }
    }

    /** Runs [action] as one bulk update: listeners hear of the changes only through `bulkUpdateFinished`. */
    fun runBulkUpdate(action: () -> Unit) {
        isInBulkUpdate = true
        listeners.forEach { it.bulkUpdateStarting(this) }
        try {
            action()
        } finally {
            isInBulkUpdate = false
            listeners.forEach { it.bulkUpdateFinished(this) }
        }
    }

    override fun addDocumentListener(listener: DocumentListener) {
        listeners.add(listener)
    }

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    override fun removeDocumentListener(listener: DocumentListener) {
        listeners.remove(listener)
    }

    override fun toString(): String = "DocumentImpl[${textLength} chars]"

    private class RangeMarkerImpl(override val document: DocumentImpl, start: Int, end: Int) : RangeMarker {
        override var startOffset = start
            private set
        override var endOffset = end
            private set
        override var isValid = true
            private set

        /** Follows a replacement of `[start, end)` by [newLength] chars; a marker inside a deleted span becomes invalid. */
        fun update(start: Int, end: Int, newLength: Int) {
            if (!isValid) return
            val delta = newLength - (end - start)
            when {
                // before the marker, or an insertion at its start (which stays outside)
                end <= startOffset -> {
                    startOffset += delta
                    endOffset += delta
                }
                start >= endOffset -> Unit
                start <= startOffset && end >= endOffset -> isValid = false
                start < startOffset -> {
                    startOffset = start + newLength
                    endOffset += delta
                }
                end > endOffset -> endOffset = start + newLength
                else -> endOffset += delta
            }
        }

        override fun dispose() {
            isValid = false
            document.markers.remove(this)
        }
    }

    private companion object {
        val stamps = AtomicLong()
    }
}
