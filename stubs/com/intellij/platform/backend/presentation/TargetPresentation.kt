// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.presentation

import java.awt.Color
import javax.swing.Icon

/** How a target is named in the IDE's lists and popups: its name, the container after it and the location at the right. */
interface TargetPresentation {
    val presentableText: String
    val containerText: String?
    val locationText: String?

    companion object {
        @JvmStatic
        fun builder(presentableText: String): TargetPresentationBuilder = TargetPresentationBuilder(presentableText)
    }
}

class TargetPresentationBuilder internal constructor(private val presentableText: String) {
    private var containerText: String? = null
    private var locationText: String? = null

    /** The stand-in shows no icons. */
    fun icon(icon: Icon?): TargetPresentationBuilder = this

    fun containerText(text: String?): TargetPresentationBuilder = apply { containerText = text }

    /** The stand-in shows no icons. */
    fun locationText(text: String?, icon: Icon?): TargetPresentationBuilder = apply { locationText = text }

    /** The stand-in shows no colours. */
    fun backgroundColor(color: Color?): TargetPresentationBuilder = this

    fun presentation(): TargetPresentation = Presentation(presentableText, containerText, locationText)

    private data class Presentation(
        override val presentableText: String,
        override val containerText: String?,
        override val locationText: String?,
    ) : TargetPresentation {
        /** The texts as a line of a list shows them. */
        override fun toString(): String = listOfNotNull(presentableText, containerText, locationText).filter { it.isNotBlank() }.joinToString("  ")
    }
}
