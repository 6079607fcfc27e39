// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.editor.Editor
import java.awt.Dimension

/** A popup: showing it prints what it shows and takes the choice [JBPopupFactory.answer] names. */
interface JBPopup {
    fun setMinimumSize(size: Dimension?)

    fun showInFocusCenter()

    /** The stand-in shows every popup the same way, wherever it is placed. */
    fun showInBestPositionFor(editor: Editor) = showInFocusCenter()
}

/** A popup listing entries to choose from. */
interface ListPopup : JBPopup
