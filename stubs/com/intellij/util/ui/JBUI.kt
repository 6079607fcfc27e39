// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.ui

/** Sizes for the screen; the stand-in does not scale. */
object JBUI {
    @JvmStatic
    fun scale(size: Int): Int = size
}
