package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PositionEncodingTest {
    // Line 0 holds chars of 1, 2, 3 and 4 UTF-8 bytes (the last one a surrogate pair); offsets 0..10
    private val document = DocumentImpl("a\u00e9\u20ac\ud83d\ude00b\nxy\n")

    @Test
    fun `converts between offsets and positions in each encoding`() {
        // These are the offsets of a, é, €, the emoji, b and the line end.
        val offsets = listOf(0, 1, 2, 3, 5, 6)
        val characters = mapOf(
            PositionEncoding.Utf8 to listOf(0, 1, 3, 6, 10, 11),
            PositionEncoding.Utf16 to listOf(0, 1, 2, 3, 5, 6),
            PositionEncoding.Utf32 to listOf(0, 1, 2, 3, 4, 5),
        )
        for ((encoding, chars) in characters) {
            for ((offset, character) in offsets.zip(chars)) {
                assertEquals(Position(0, character), encoding.offsetToPosition(document, offset), "$encoding $offset")
                assertEquals(offset, encoding.positionToOffset(document, 0, character), "$encoding $character")
            }
            assertEquals(Position(1, 1), encoding.offsetToPosition(document, 8))
            assertEquals(Position(2, 0), encoding.offsetToPosition(document, 10))
        }
        assertEquals(
            Range(Position(0, 6), Position(1, 1)),
            textRangeToRange(PositionEncoding.Utf8, document, TextRange(3, 8)),
        )
    }

    @Test
    fun `clamps positions the document cannot hold`() {
        for (encoding in PositionEncoding.entries) {
            // past the line end: the line end, before the line break
            assertEquals(6, encoding.positionToOffset(document, Position(0, 40)))
            assertEquals(9, encoding.positionToOffset(document, 1, 3))
            // past the last line: the document end
            assertEquals(10, encoding.positionToOffset(document, 7, 0))
        }
        // inside a multi-unit code point: its start
        assertEquals(2, PositionEncoding.Utf8.positionToOffset(document, 0, 4))
        // Unit 4 is the second half of the surrogate pair that starts at offset 3.
        assertEquals(3, PositionEncoding.Utf16.positionToOffset(document, 0, 4))
        // start after end: the ends are swapped
        assertEquals(
            TextRange(1, 8),
            rangeToTextRange(PositionEncoding.Utf16, document, Range(Position(1, 1), Position(0, 1))),
        )
    }
}
