// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.ui

import java.awt.Graphics2D
import java.awt.RenderingHints

/** The rendering hints of a [Graphics2D] before they were changed; [restore] sets them back. */
class GraphicsConfig(private val g: Graphics2D) {
    private val hints = g.renderingHints.clone() as Map<*, *>

    fun restore() = g.setRenderingHints(hints)
}

object GraphicsUtil {
    /** Switches antialiasing on for [g]. */
    @JvmStatic
    fun setupAAPainting(g: Graphics2D): GraphicsConfig = GraphicsConfig(g).also {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    }
}
