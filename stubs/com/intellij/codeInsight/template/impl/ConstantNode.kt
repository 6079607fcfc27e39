// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.Result
import com.intellij.codeInsight.template.TextResult

/** An expression with a fixed [value], offering [lookupStrings] as choices. */
class ConstantNode private constructor(private val value: Result?, override val lookupStrings: Collection<String>) : Expression() {
    constructor(value: Result?) : this(value, emptyList())
    constructor(value: String) : this(TextResult(value))

    fun withLookupStrings(lookupStrings: Collection<String>): ConstantNode = ConstantNode(value, lookupStrings)

    override fun calculateResult(): Result? = value
}
