package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.TextRange
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.CodeLens

/** How the code lenses of a server are shown in the editor. */
open class ClientCodeLensSupport {
    /** A resolved lens of the document at [range], which starts at [position]; [action] runs its command. */
    data class CodeLensItem(val codeLens: CodeLens, val range: TextRange, val position: LogicalPosition, val action: () -> Unit)

    /**
     * Shows the [items] of the server of [configuration] for one file: the lenses of a line in a row of their own above
     * it, in the server's order and separated by ` | `; a click on the title of a lens runs its command. Lenses
     * without a title are left out.
     */
    open fun addCodeLensInlays(sink: InlayHintsSink, factory: PresentationFactory, configuration: LanguageServerConfiguration<*>, items: List<CodeLensItem>) {
        /**
         * Lenses with a null or empty title are dropped before grouping, so a line whose lenses
         * all lack titles gets no row. groupBy keeps lines and lenses in first-seen order.
         */
        items.filter { !it.codeLens.command.title.isNullOrEmpty() }.groupBy { it.position.line }.values.forEach { lenses ->
            val titles = lenses.map { lens -> factory.referenceOnHover(factory.text(lens.codeLens.command.title)) { _, _ -> lens.action() } }
            // Separators go only between titles. Three lenses give `A | B | C`; a single lens
            // gives just `A`.
            val row = titles.flatMapIndexed { index, title -> if (index == 0) listOf(title) else listOf(factory.text(" | "), title) }
            // The row is anchored at the start of the line's first lens, relates to the preceding
            // text, is shown above, and has priority 0.
            sink.addBlockElement(lenses.first().range.startOffset, true, true, 0, SequencePresentation(row))
        }
    }
}
