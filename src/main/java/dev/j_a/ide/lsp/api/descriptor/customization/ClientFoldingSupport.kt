package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.codeInsight.folding.CodeFoldingSettings
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeKind

/** How the folding ranges of a server become the fold regions of the editor. */
open class ClientFoldingSupport {
    /** Adjusts [range] before it is turned into offsets; by default it is kept as the server sent it. */
    open fun preProcess(range: FoldingRange) {}

    /** The text shown in place of the folded [range]: the server's collapsed text, else `...`. */
    open fun getPlaceholderText(settings: CodeFoldingSettings, range: FoldingRange): String = range.collapsedText ?: "..."

    /** Imports and comments start folded as the IDE's folding settings say; other ranges start expanded. */
    open fun isCollapseByDefault(settings: CodeFoldingSettings, range: FoldingRange): Boolean = when (range.kind) {
        // Import ranges follow the IDE's collapse-imports setting.
        FoldingRangeKind.Imports -> settings.COLLAPSE_IMPORTS
        // Every comment range follows the doc-comment setting, because LSP folding kinds do not
        // tell doc comments from other comments.
        FoldingRangeKind.Comment -> settings.COLLAPSE_DOC_COMMENTS
        else -> false
    }
}
