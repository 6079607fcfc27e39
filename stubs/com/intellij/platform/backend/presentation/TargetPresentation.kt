// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.presentation

import java.awt.Color
import javax.swing.Icon

/** How a list of targets shows one: its name, the container after it and the location at the right. */
class TargetPresentation private constructor(
    val presentableText: String,
    val icon: Icon?,
    val containerText: String?,
    val locationText: String?,
    val locationIcon: Icon?,
    val backgroundColor: Color?,
) {
    /** The texts as a line of the list shows them. */
    override fun toString(): String = listOfNotNull(presentableText, containerText, locationText).filter { it.isNotBlank() }.joinToString("  ")

    class TargetPresentationBuilder internal constructor(private val presentableText: String) {
        private var icon: Icon? = null
        private var containerText: String? = null
        private var locationText: String? = null
        private var locationIcon: Icon? = null
        private var backgroundColor: Color? = null

        fun icon(icon: Icon?) = apply { this.icon = icon }
        fun containerText(text: String?) = apply { containerText = text }
        fun locationText(text: String?, icon: Icon?) = apply { locationText = text; locationIcon = icon }
        fun backgroundColor(color: Color?) = apply { backgroundColor = color }
        fun presentation() = TargetPresentation(presentableText, icon, containerText, locationText, locationIcon, backgroundColor)
    }

    companion object {
        @JvmStatic
        fun builder(presentableText: String): TargetPresentationBuilder = TargetPresentationBuilder(presentableText)
    }
}
