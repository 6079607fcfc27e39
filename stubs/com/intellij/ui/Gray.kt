// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui

import java.awt.Color

/** A shade of grey. */
class Gray private constructor(level: Int, alpha: Int = 255) : Color(level, level, level, alpha) {
    /** This shade with [alpha] (0 to 255). */
    fun withAlpha(alpha: Int): Color = Gray(red, alpha)

    companion object {
        @JvmField
        val x00 = Gray(0)
    }
}
