package dev.j_a.ide.lsp.lsp4j

import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * Comparisons of ranges and positions.
 */
object Ranges {
    /**
     * Orders ranges of one document by start offset, then by end offset.
     */
    fun compareTo(a: TextRange, b: TextRange): Int = compareValuesBy(a, b, { it.startOffset }, { it.endOffset })

    /**
     * Whether [position] lies in [range], both ends included.
     */
    fun contains(range: Range, position: Position): Boolean =
        compare(range.start, position) <= 0 && compare(position, range.end) <= 0

    /**
     * Line comes first, then character: (1, 0) comes after (0, 99).
     */
    private fun compare(a: Position, b: Position): Int = compareValuesBy(a, b, { it.line }, { it.character })
}
