// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.util.progress

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Takes the text and fraction of the task it runs in. */
interface RawProgressReporter {
    fun text(text: String?)
    fun fraction(fraction: Double?)
}

/** The title of the background task a coroutine runs in. */
internal class ProgressTitle(val title: String) : AbstractCoroutineContextElement(ProgressTitle) {
    companion object Key : CoroutineContext.Key<ProgressTitle>
}

/** Runs [action] with a reporter that prints each text with the task's title and the last fraction as a percentage. */
suspend fun <T> reportRawProgress(action: suspend (RawProgressReporter) -> T): T {
    val title = coroutineContext[ProgressTitle]?.title ?: "Background task"
    return action(object : RawProgressReporter {
        private var fraction: Double? = null

        override fun text(text: String?) {
            if (text != null) println("[progress] $title: $text" + (fraction?.let { " (${(it * 100).toInt()}%)" } ?: ""))
        }

        override fun fraction(fraction: Double?) {
            this.fraction = fraction
        }
    })
}
