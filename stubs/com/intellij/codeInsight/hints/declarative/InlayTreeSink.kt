// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.declarative

/** Where a declarative hint goes. */
interface InlayPosition

/** Inside the line, before the character at [offset]; hints at one offset are ordered by [priority]. */
class InlineInlayPosition(val offset: Int, val relatedToPrevious: Boolean, val priority: Int = 0) : InlayPosition

/** Takes the hints a collector finds. */
interface InlayTreeSink {
    /** Adds a hint at [position] with [tooltip], made of the texts that [builder] adds. */
    fun addPresentation(
        position: InlayPosition,
        payloads: List<Any>?,
        tooltip: String?,
        hintFormat: HintFormat,
        builder: PresentationTreeBuilder.() -> Unit,
    )
}

/** Builds the texts of a hint; each text may carry the action of a click on it. */
interface PresentationTreeBuilder {
    fun list(builder: PresentationTreeBuilder.() -> Unit)
    fun text(text: String, actionData: InlayActionData?)
}
