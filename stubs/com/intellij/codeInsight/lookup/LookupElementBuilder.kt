// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import javax.swing.Icon

/** A [LookupElement] for [object], inserting [lookupString], built up call by call. */
class LookupElementBuilder private constructor(override val `object`: Any, override val lookupString: String) : LookupElement() {
    /**
     * Unlike IntelliJ, whose builder is immutable and returns a new element from each call, this
     * stub keeps its state in these mutable fields, so each with-call, appendTailText and
     * strikeout change this element and return it.
     */
    private var lookupStrings = setOf(lookupString)
    private var presentableText = lookupString
    private var tailText: String? = null
    private var typeText: String? = null
    private var bold = false
    private var strikeout = false
    private var insertHandler: InsertHandler<LookupElement>? = null

    override val allLookupStrings: Set<String> get() = lookupStrings

    /** [lookupStrings] are matched too. */
    fun withLookupStrings(lookupStrings: Collection<String>): LookupElementBuilder = apply { this.lookupStrings += lookupStrings }

    fun withPresentableText(presentableText: String): LookupElementBuilder = apply { this.presentableText = presentableText }

    /** The stand-in shows no icons. */
    fun withIcon(icon: Icon?): LookupElementBuilder = this

    fun withTypeText(typeText: String?): LookupElementBuilder = apply { this.typeText = typeText }

    fun withInsertHandler(insertHandler: InsertHandler<LookupElement>?): LookupElementBuilder = apply { this.insertHandler = insertHandler }

    fun withBoldness(bold: Boolean): LookupElementBuilder = apply { this.bold = bold }

    /** Adds [tailText] after the tail text so far; the stand-in draws no grey. */
    fun appendTailText(tailText: String, grayed: Boolean): LookupElementBuilder = apply { this.tailText = this.tailText.orEmpty() + tailText }

    fun strikeout(): LookupElementBuilder = apply { strikeout = true }

    override fun handleInsert(context: InsertionContext) {
        insertHandler?.handleInsert(context, this)
    }

    override fun renderElement(presentation: LookupElementPresentation) {
        presentation.itemText = presentableText
        presentation.tailText = tailText
        presentation.typeText = typeText
        presentation.isItemTextBold = bold
        presentation.isStrikeout = strikeout
    }

    companion object {
        @JvmStatic
        fun create(lookupObject: Any, lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupObject, lookupString)
    }
}
