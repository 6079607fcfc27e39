package dev.j_a.ide.lsp.features.formatting

import com.intellij.formatting.service.AsyncFormattingRequest
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

@Suppress("UnstableApiUsage")
internal fun AsyncFormattingRequest.isWholeDocumentFormatting(document: Document) =
    (formattingRanges.isEmpty() || formattingRanges.single().let { range ->
        range.startOffset == 0 && range.length == document.textLength
    })

/**
 * An empty edit list returns the text unchanged.
 */
internal fun CharSequence.applyTextEdits(edits: List<Pair<TextRange, String>>): String = if (edits.isEmpty()) {
    toString()
} else {
    val text = StringBuilder(this)
    // apply from the end so that the offsets of the remaining edits stay valid
    edits.sortedByDescending { (r, _) -> r.startOffset }
        .forEach { (r, nt) -> text.replace(r.startOffset, r.endOffset, nt) }
    text.toString()
}
