package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresWriteLock

import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import org.eclipse.lsp4j.TextEdit

/** Helpers to apply a [TextEdit] to a [Document]. */
object TextEdits {

    /**
     * Applies the list of [textEdits] received via the LSP into the [document] using the given
     * [positionEncoding].
     *
     * This method needs to be run from a write lock.
     *
     * @see applyRangeMarkersWithTextInWriteAction
     */
    @RequiresWriteLock
    fun applyTextEditsInWriteAction(
        document: Document,
        positionEncoding: PositionEncoding,
        textEdits: Collection<TextEdit>,
    ) {
        if (textEdits.isEmpty()) return

        val replacements =
            textEdits.map {
                // The LSP range is converted with the server's position encoding, so the same
                // range gives different offsets under UTF-8, UTF-16 or UTF-32 counting.
                val textRange = positionEncoding.rangeToTextRange(document, it.range)
                // All markers are created before any edit is applied, so each later edit's range
                // is shifted by the earlier edits instead of pointing at stale offsets.
                val rangeMarker = document.createRangeMarker(textRange)
                rangeMarker to it.newText
            }

        applyRangeMarkersWithTextInWriteAction(document, replacements)
    }

    /**
     * Applies the list of [textEdits] into the [document].
     *
     * This method needs to be run from a write lock.
     *
     * @see applyRangeMarkersWithTextInWriteAction
     */
    @RequiresWriteLock
    fun applyTextEditsInWriteAction(
        document: Document,
        textEdits: Collection<Pair<TextRange, String>>,
    ) {
        if (textEdits.isEmpty()) return

        val replacements =
            textEdits.map { (range, newText) ->
                val rangeMarker = document.createRangeMarker(range)
                rangeMarker to newText
            }

        applyRangeMarkersWithTextInWriteAction(document, replacements)
    }

    /**
     * Applies the list of [textEdits] into the [document] using the given [RangeMarker]s.
     *
     * This method needs to be run from a write lock, to apply insertions, deletions and updates.
     */
    @RequiresWriteLock
    fun applyRangeMarkersWithTextInWriteAction(
        document: Document,
        textEdits: Collection<Pair<RangeMarker, String>>,
    ) {
        // Editing the document outside a write action would fail, so the precondition is checked
        // here even though callers are annotated.
        ThreadingAssertions.assertWriteAccess()

        if (textEdits.isEmpty()) return

        // Range markers follow earlier modifications, so the edits are applied in their given order.
        for ((rangeMarker, newText) in textEdits) {
            // Read at apply time, not creation time, so the range reflects every edit already
            // applied in this loop.
            val textRange = rangeMarker.textRange
            when {
                // Insertion.
                textRange.isEmpty -> {
                    // An empty range with empty text is a no-op and is skipped rather than sent to
                    // the document.
                    if (newText.isNotEmpty()) document.insertString(textRange.startOffset, newText)
                }
                // Deletion.
                newText.isEmpty() ->
                    document.deleteString(textRange.startOffset, textRange.endOffset)
                // Replacement.
                else -> document.replaceString(textRange.startOffset, textRange.endOffset, newText)
            }
        }
    }
}
