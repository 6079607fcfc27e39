// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.editor.Editor

/**
 * A popup list: showing it prints its entries and takes the one the user chooses, the first entry that starts with
 * [choice] (or, without one, the first entry).
 */
class JBPopup internal constructor(
    private val title: String?,
    private val entries: List<String>,
    private val choice: String? = answer,
    private val onChosen: (Int) -> Unit,
) {
    fun showInBestPositionFor(editor: Editor) {
        val chosen = choice?.let { choice -> entries.indexOfFirst { it.startsWith(choice) } } ?: 0
        println("[popup] ${title.orEmpty()}")
        entries.forEach { println("  $it") }
        println("  -> ${entries.getOrNull(chosen) ?: "closed"}")
        if (chosen in entries.indices) onChosen(chosen)
    }

    companion object {
        /** What the user types into the next popups: the search text of a go-to popup, the start of the entry chosen from a list. */
        @JvmStatic
        var answer: String? = null
    }
}

/** Builds a popup that lists [items] as [presentation] shows them and hands the chosen one to [onChosen]. */
class IPopupChooserBuilder<T> internal constructor(
    private val items: List<T>,
    private val presentation: (T) -> String,
    private val onChosen: (T) -> Unit,
) {
    private var title: String? = null

    fun setTitle(title: String): IPopupChooserBuilder<T> = apply { this.title = title }

    fun createPopup(): JBPopup = JBPopup(title, items.map(presentation)) { onChosen(items[it]) }
}
