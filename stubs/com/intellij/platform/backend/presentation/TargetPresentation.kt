// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.presentation

import javax.swing.Icon

/** How a target is named in the IDE's lists and popups. */
interface TargetPresentation {
    val presentableText: String

    companion object {
        @JvmStatic
        fun builder(presentableText: String): TargetPresentationBuilder = TargetPresentationBuilder(presentableText)
    }
}

class TargetPresentationBuilder internal constructor(private val presentableText: String) {
    /** The stand-in shows no icons. */
    fun icon(icon: Icon?): TargetPresentationBuilder = this

    fun presentation(): TargetPresentation = Presentation(presentableText)

    private data class Presentation(override val presentableText: String) : TargetPresentation
}
