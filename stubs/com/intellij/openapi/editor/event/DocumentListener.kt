// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventListener

/** One change of a document: [oldLength] chars at [offset] were replaced by [newFragment]. */
abstract class DocumentEvent(val document: Document) {
    abstract val offset: Int
    abstract val oldLength: Int
    abstract val oldFragment: CharSequence
    abstract val newFragment: CharSequence
    abstract val isWholeTextReplaced: Boolean
    val newLength: Int get() = newFragment.length
}

interface DocumentListener : EventListener {
    fun beforeDocumentChange(event: DocumentEvent) {}
    fun documentChanged(event: DocumentEvent) {}
    fun bulkUpdateStarting(document: Document) {}
    fun bulkUpdateFinished(document: Document) {}
}

/** Forwards changes made outside a bulk update to the `…NonBulk` methods. */
interface BulkAwareDocumentListener : DocumentListener {
    override fun beforeDocumentChange(event: DocumentEvent) {
        if (!event.document.isInBulkUpdate) beforeDocumentChangeNonBulk(event)
    }

    override fun documentChanged(event: DocumentEvent) {
        if (!event.document.isInBulkUpdate) documentChangedNonBulk(event)
    }

    fun beforeDocumentChangeNonBulk(event: DocumentEvent) {}
    fun documentChangedNonBulk(event: DocumentEvent) {}
}
