// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

/** A named test that a pattern makes of its values. */
abstract class PatternCondition<T>(private val debugMethodName: String?) {
    abstract fun accepts(t: T, context: ProcessingContext?): Boolean

    override fun toString(): String = debugMethodName.toString()
}
