package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * The unit a server counts an LSP position's character in (LSP `PositionEncodingKind`).
 * Document offsets count UTF-16 chars; these members convert between both. Positions from the
 * server are clamped: a character past the line end means the line end, a line past the last
 * one means the document end.
 */
enum class PositionEncoding {
    /**
     * Utf16 units equal document chars, so for Utf16 a character is an offset within the line.
     */
    Utf8, Utf16, Utf32;

    fun offsetToPosition(document: Document, offset: Int): Position {
        // An offset outside the document is clamped to [0, textLength].
        val end = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(end)
        val text = document.charsSequence
        var i = document.getLineStartOffset(line)
        var character = 0
        while (i < end) {
            // Example line "aé😀": the offset after the emoji is character 4 in Utf16, 7 in Utf8
            // (1+2+4) and 3 in Utf32.
            val chars = charCount(text, i, end)
            character += units(text[i], chars)
            i += chars
        }
        return Position(line, character)
    }

    fun positionToOffset(document: Document, position: Position): Int =
        positionToOffset(document, position.line, position.character)

    fun positionToOffset(document: Document, line: Int, character: Int): Int {
        // A negative line means the document start.
        if (line < 0) return 0
        if (line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val end = document.getLineEndOffset(line)
        var i = document.getLineStartOffset(line)
        var count = 0
        while (i < end) {
            // A character inside a multi-unit code point stands for that code point's start
            val chars = charCount(text, i, end)
            count += units(text[i], chars)
            // Example in Utf8 on "aé": character 2 falls inside é and gives offset 1; character 3
            // gives offset 2.
            if (count > character) break
            i += chars
        }
        // A character past the line end gives the line end offset, before the line separator.
        return i
    }

    /**
     * The document range of [range]; a range whose start lies after its end is taken with both
     * ends swapped.
     */
    fun rangeToTextRange(document: Document, range: Range): TextRange {
        val start = positionToOffset(document, range.start)
        val end = positionToOffset(document, range.end)
        // With both ends taken through min and max, a reversed range still gives a valid
        // TextRange.
        return TextRange(minOf(start, end), maxOf(start, end))
    }

    fun textRangeToRange(document: Document, textRange: TextRange): Range =
        Range(offsetToPosition(document, textRange.startOffset), offsetToPosition(document, textRange.endOffset))

    // The chars of the code point at [i]: 2 for a surrogate pair ending before [end], else 1
    private fun charCount(text: CharSequence, i: Int, end: Int): Int =
        if (text[i].isHighSurrogate() && i + 1 < end && text[i + 1].isLowSurrogate()) 2 else 1

    /**
     * These are the units one code point takes; chars is 2 only for a complete surrogate pair.
     */
    private fun units(c: Char, chars: Int): Int = when (this) {
        Utf16 -> chars
        Utf32 -> 1
        // In UTF-8, a pair takes 4 bytes; a single char takes 1 below 0x80, 2 below 0x800, else 3.
        Utf8 -> if (chars == 2) 4 else if (c.code < 0x80) 1 else if (c.code < 0x800) 2 else 3
    }
}

/**
 * Converts [range] to a document range with [positionEncoding]; see [PositionEncoding.rangeToTextRange].
 */
fun rangeToTextRange(positionEncoding: PositionEncoding, document: Document, range: Range): TextRange =
    positionEncoding.rangeToTextRange(document, range)

/**
 * Converts [textRange] to an LSP range with [positionEncoding].
 */
fun textRangeToRange(positionEncoding: PositionEncoding, document: Document, textRange: TextRange): Range =
    positionEncoding.textRangeToRange(document, textRange)
