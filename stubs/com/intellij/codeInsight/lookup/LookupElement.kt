// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.openapi.util.UserDataHolderBase

/** An item of the completion popup: the strings it matches, how it looks and what choosing it inserts. */
abstract class LookupElement : UserDataHolderBase() {
    /** The text inserted when the item is chosen. */
    abstract val lookupString: String

    /** Every string the typed prefix is matched against. */
    open val allLookupStrings: Set<String> get() = setOf(lookupString)

    /** The object the item stands for. */
    open val `object`: Any get() = this

    /** Finishes the insertion after [lookupString] replaced the typed prefix. */
    open fun handleInsert(context: InsertionContext) {}

    open fun renderElement(presentation: LookupElementPresentation) {
        presentation.itemText = lookupString
    }
}

/** How an item looks in the popup. */
class LookupElementPresentation {
    var itemText: String? = null
    var tailText: String? = null
    var typeText: String? = null
    var isItemTextBold: Boolean = false
    var isStrikeout: Boolean = false
}
