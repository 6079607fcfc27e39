// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

/** The kinds of highlighting the IDE itself puts on text. */
object HighlightInfoType {
    /** The severity of a highlighted reference: it marks text, it reports no problem. */
    @JvmField
    val HIGHLIGHTED_REFERENCE_SEVERITY = HighlightSeverity("HIGHLIGHTED_REFERENCE_SEVERITY", 1)
}
