// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.psi.PsiFile

/** Finishes the insertion of a chosen item. */
fun interface InsertHandler<T : LookupElement> {
    fun handleInsert(context: InsertionContext, item: T)
}

/**
 * The insertion of a chosen item: the item's lookup string stands at [startOffset] to [tailOffset], both following
 * the document's later changes (an offset inside a replaced span moves to its start), while the insertion runs.
 * [completionChar] is the key that chose the item.
 */
class InsertionContext internal constructor(
    val file: PsiFile,
    val editor: Editor,
    val completionChar: Char,
    startOffset: Int,
    tailOffset: Int,
) : DocumentListener {
    val document: Document get() = editor.document
    var startOffset: Int = startOffset
        private set
    var tailOffset: Int = tailOffset
        private set
    internal var addCompletionChar = true
        private set
    internal var later: Runnable? = null
        private set

    /** Whether [completionChar] is typed after the insertion. */
    fun setAddCompletionChar(addCompletionChar: Boolean) {
        this.addCompletionChar = addCompletionChar
    }

    /** Runs once the insertion has finished. */
    fun setLaterRunnable(runnable: Runnable?) {
        later = runnable
    }

    override fun documentChanged(event: DocumentEvent) {
        startOffset = follow(startOffset, event)
        tailOffset = follow(tailOffset, event)
    }

    private fun follow(offset: Int, event: DocumentEvent): Int = when {
        offset >= event.offset + event.oldLength -> offset + event.newLength - event.oldLength
        offset > event.offset -> event.offset
        else -> offset
    }
}
