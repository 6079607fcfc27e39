/*
 * Paints a small color swatch as an inlay: a rounded square filled with the given color and
 * outlined in translucent black, with anti-aliasing set up only while painting.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.presentation.BasePresentation
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.Gray
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics2D

class ColorInlayPresentation(
    private val color: Color,
    size: Int,
    private val offsetFromTop: Int,
) : BasePresentation() {

    override val height: Int = size
    /**
     * The width adds a scaled three-pixel gap after the swatch, so a size of 10 at scale 1 gives a
     * width of 13.
     */
    override val width: Int = size + JBUI.scale(3)

    override fun toString(): String = "ColorInlayPresentation(color=$color)"

    override fun paint(g: Graphics2D, attributes: TextAttributes) {
        val arc = JBUI.scale(2)
        val config = GraphicsUtil.setupAAPainting(g)

        g.color = color
        g.fillRoundRect(1, offsetFromTop + 1, height, height, arc, arc)

        g.color = Gray.x00.withAlpha(40)
        g.drawRoundRect(1, offsetFromTop + 1, height, height, arc, arc)

        config.restore()
    }
}
