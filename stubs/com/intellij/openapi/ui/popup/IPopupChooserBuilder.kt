// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ui.popup

import java.awt.Dimension

/** Builds a popup that lists [items] as [presentation] shows them and hands the chosen one to [onChosen]. */
class IPopupChooserBuilder<T> internal constructor(
    private val items: List<T>,
    private val presentation: (T) -> String,
    private val onChosen: (T) -> Unit,
) {
    private var title: String? = null

    fun setTitle(title: String): IPopupChooserBuilder<T> = apply { this.title = title }

    fun createPopup(): JBPopup = ChooserPopup(title, items.map(presentation)) { onChosen(items[it]) }
}

/**
 * A list of [entries]: showing it prints them and takes the first that starts with [choice] (by default the first
 * text of [JBPopupFactory.answer]; without one, the first entry).
 */
internal class ChooserPopup(
    private val title: String?,
    private val entries: List<String>,
    private val choice: String? = JBPopupFactory.answer?.firstOrNull(),
    private val onChosen: (Int) -> Unit,
) : ListPopup {
    override fun setMinimumSize(size: Dimension?) {}

    override fun showInFocusCenter() {
        // An answer that no entry starts with gives -1, which closes the popup without a choice.
        val chosen = choice?.let { choice -> entries.indexOfFirst { it.startsWith(choice) } } ?: 0
        println("[popup] ${title.orEmpty()}")
        entries.forEach { println("  $it") }
        println("  -> ${entries.getOrNull(chosen) ?: "closed"}")
        if (chosen in entries.indices) onChosen(chosen)
    }
}
