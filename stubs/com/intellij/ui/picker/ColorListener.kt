// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui.picker

import java.awt.Color

/** Hears of the colour chosen in a colour picker. */
fun interface ColorListener {
    fun colorChanged(color: Color, source: Any)
}

/** Hears that a colour picker popup closed. */
fun interface ColorPickerPopupCloseListener {
    fun popupClosed()
}
