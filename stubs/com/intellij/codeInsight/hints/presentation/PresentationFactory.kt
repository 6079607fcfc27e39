// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import java.awt.Point
import java.awt.event.MouseEvent

/** Makes the presentations of the inlays of [editor]. */
class PresentationFactory(private val editor: Editor) {
    fun text(text: String): InlayPresentation = object : InlayPresentation {
        override val width: Int get() = text.length
        override fun toString(): String = text
    }

    /** Empty space as wide as [length] columns and as high as text (small text where [isSmall]). */
    fun textSpacePlaceholder(length: Int, isSmall: Boolean): InlayPresentation = object : InlayPresentation {
        override val width: Int get() = length
        override val height: Int get() = if (isSmall) editor.lineHeight - 4 else editor.lineHeight
        override fun toString(): String = " ".repeat(length)
    }

    /** [base], which looks like a link under the mouse and calls [clickListener] when clicked. */
    fun referenceOnHover(base: InlayPresentation, clickListener: ClickListener): InlayPresentation = object : InlayPresentation by base {
        override fun mouseClicked(event: MouseEvent, translated: Point) = clickListener.onClick(event, translated)
        override fun toString(): String = base.toString()
    }

    fun interface ClickListener {
        fun onClick(event: MouseEvent, translated: Point)
    }
}
