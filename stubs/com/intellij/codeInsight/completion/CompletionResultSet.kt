// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

/** Collects the items that match [prefix] (the identifier typed before the caret): one of their strings starts with it, in any case. */
class CompletionResultSet internal constructor(val prefix: String) {
    internal val elements = ArrayList<LookupElement>()

    /** True once a contributor has asked that the others are not asked. */
    var isStopped = false
        private set

    fun addElement(element: LookupElement) {
        // Plain startsWith ignoring case here; the platform's prefix matcher also accepts
        // camel-hump fragments.
        if (element.allLookupStrings.any { it.startsWith(prefix, ignoreCase = true) }) synchronized(elements) { elements += element }
    }

    fun stopHere() {
        isStopped = true
    }

    /** The stand-in completes once per invocation, so there is no later prefix change to restart on. */
    fun restartCompletionOnAnyPrefixChange() {}

    fun startBatch() {}

    fun endBatch() {}
}
