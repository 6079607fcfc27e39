// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ui.popup

import java.awt.Dimension

/** A popup: showing it prints what it shows and takes the choice [JBPopupFactory.answer] names. */
interface JBPopup {
    fun setMinimumSize(size: Dimension?)

    fun showInFocusCenter()
}

/** A popup listing entries to choose from. */
interface ListPopup : JBPopup
