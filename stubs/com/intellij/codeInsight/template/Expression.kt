// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.template

/** What fills a template variable: its text and the choices offered for it. */
abstract class Expression {
    /** The text the variable starts with, null for none. */
    abstract fun calculateResult(): Result?

    /** The choices the IDE offers at the variable, empty for none. */
    open val lookupStrings: Collection<String> get() = emptyList()
}

/** The value of an [Expression]; its text is [toString]. */
interface Result

class TextResult(private val text: String) : Result {
    override fun toString(): String = text
}
