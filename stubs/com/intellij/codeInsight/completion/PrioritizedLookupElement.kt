// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation

/** [delegate] with a [priority]: the popup shows higher priorities first. */
class PrioritizedLookupElement private constructor(val delegate: LookupElement, val priority: Double) : LookupElement() {
    override val lookupString: String get() = delegate.lookupString
    override val allLookupStrings: Set<String> get() = delegate.allLookupStrings
    override val `object`: Any get() = delegate.`object`

    override fun handleInsert(context: InsertionContext) = delegate.handleInsert(context)

    override fun renderElement(presentation: LookupElementPresentation) = delegate.renderElement(presentation)

    companion object {
        @JvmStatic
        fun withPriority(element: LookupElement, priority: Double): LookupElement = PrioritizedLookupElement(element, priority)
    }
}
