// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints

object ParameterHintsPassFactory {
    /** The stand-in's passes collect every hint anew each time, so nothing is to be forced. */
    @JvmStatic
    fun forceHintsUpdateOnNextPass() {}
}
