package dev.j_a.ide.lsp.features.semanticToken

import org.eclipse.lsp4j.SemanticTokensEdit

/**
 * Compare [SemanticTokensEdit.start] to sort edits in descending order
 */
class DescendingEditStartComparator : Comparator<SemanticTokensEdit> {
    /**
     * Equal starts compare as 0, so their order is left to the sort.
     */
    override fun compare(a: SemanticTokensEdit, b: SemanticTokensEdit): Int {
        // Arguments are swapped to sort by start descending, e.g. starts 10, 4, 0. Applying edits
        // from the highest offset down keeps lower offsets valid after each splice.
        return compareValues(b.start, a.start)
    }
}
