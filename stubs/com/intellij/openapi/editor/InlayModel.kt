// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

/**
 * What an editor shows besides its text: [text] inside the line at [offset], or for a block inlay in a row of
 * its own above the line of [offset]; [source] names the provider. A click at a column of [text] goes to [onClick].
 */
class Inlay(
    val offset: Int,
    val isBlock: Boolean,
    val source: String,
    val text: String,
    val tooltip: String?,
    /** What an inline inlay of a presentation provider paints. */
    val presentation: InlayPresentation? = null,
    private val onClick: (column: Int) -> Unit,
) {
    /** Clicks the inlay at the 0-based [column] of its text, on the EDT as the mouse does. */
    fun click(column: Int) = ApplicationManager.getApplication().invokeAndWait { onClick(column) }
}

/** The inlays of an editor, as the highlighting passes collected them last. */
class InlayModel {
    private val byPass = ConcurrentHashMap<Any, List<Inlay>>()

    /** Every inlay, in the order of their offsets. */
    val inlays: List<Inlay> get() = byPass.values.flatten().sortedBy { it.offset }

    /** Shows [inlays] in place of the ones [pass] collected before. */
    internal fun replace(pass: Any, inlays: List<Inlay>) {
        byPass[pass] = inlays
    }
}
