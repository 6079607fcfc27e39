// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.MouseEvent

/**
 * What an inlay shows; the stand-in measures its width in columns of text (its height in pixels, a line being
 * [com.intellij.openapi.editor.Editor.lineHeight]), and its text is [toString].
 */
interface InlayPresentation {
    val width: Int
    val height: Int get() = 1

    /** Paints it with its top left corner at 0, 0 of [g]. */
    fun paint(g: Graphics2D, attributes: TextAttributes) {}

    /** A click at [translated], relative to the presentation's start. */
    fun mouseClicked(event: MouseEvent, translated: Point) {}
}

/** [presentations] side by side; a click goes to the one under it. */
class SequencePresentation(private val presentations: List<InlayPresentation>) : InlayPresentation {
    override val width: Int get() = presentations.sumOf { it.width }

    override fun mouseClicked(event: MouseEvent, translated: Point) {
        var start = 0
        for (presentation in presentations) {
            if (translated.x < start + presentation.width) return presentation.mouseClicked(event, Point(translated.x - start, translated.y))
            start += presentation.width
        }
    }

    override fun toString(): String = presentations.joinToString("")
}

/** A presentation that draws itself. */
abstract class BasePresentation : InlayPresentation
