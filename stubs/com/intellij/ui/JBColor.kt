// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui

import java.awt.Color

/** A colour of the IDE's theme. */
class JBColor(rgb: Int) : Color(rgb) {
    companion object {
        @JvmField
        val GREEN = JBColor(0x00FF00)

        @JvmField
        val ORANGE = JBColor(0xFFC800)
    }
}
