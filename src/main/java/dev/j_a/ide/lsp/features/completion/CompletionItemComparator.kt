package dev.j_a.ide.lsp.features.completion

import org.eclipse.lsp4j.CompletionItem

object CompletionItemComparator : Comparator<CompletionItem> {
    override fun compare(a: CompletionItem?, b: CompletionItem?): Int = when {
        // Nulls sort after every non-null item.
        a === b -> 0
        a == null -> 1
        b == null -> -1
        else -> {
            // An item without sortText is sorted by its label.
            val aSortText = a.sortText ?: a.label
            val bSortText = b.sortText ?: b.label

            val comparison = aSortText.compareTo(bSortText)

            // Equal sort keys fall back to label, e.g. two items with sortText "a" and labels "y"
            // and "x" order "x" first.
            comparison.takeIf { it != 0 } ?: a.label.compareTo(b.label)
        }
    }
}
