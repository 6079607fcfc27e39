// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.picker.ColorListener
import com.intellij.ui.picker.ColorPickerPopupCloseListener
import java.awt.Color

/** Shows the colour picker: prints `[color picker] current -> picked` and hands on [answer], the colour the user picks. */
class ColorChooserService private constructor() {
    fun showPopup(
        project: Project?,
        currentColor: Color?,
        listener: ColorListener,
        location: RelativePoint?,
        showAlpha: Boolean,
        showAlphaAsPercent: Boolean = false,
        popupCloseListener: ColorPickerPopupCloseListener? = null,
    ) {
        val picked = answer?.let { if (showAlpha) it else Color(it.rgb) }
        println("[color picker] ${currentColor?.let(::hex)} -> ${picked?.let(::hex) ?: "closed"}")
        picked?.let { listener.colorChanged(it, this) }
        popupCloseListener?.popupClosed()
    }

    companion object {
        private val INSTANCE = ColorChooserService()

        /** The colour the next popup picks; null closes it without one. */
        @JvmStatic
        var answer: Color? = null

        @JvmStatic
        fun getInstance(): ColorChooserService = INSTANCE

        /** [color] as `#RRGGBB`, followed by its alpha where it is not opaque. */
        @JvmStatic
        fun hex(color: Color): String = "#%06X".format(color.rgb and 0xFFFFFF) + if (color.alpha < 255) "%02X".format(color.alpha) else ""
    }
}
