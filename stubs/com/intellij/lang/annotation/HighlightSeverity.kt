// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.annotation

/** How severe an annotation is, ordered by [value]. */
class HighlightSeverity(val name: String, val value: Int) : Comparable<HighlightSeverity> {
    override fun compareTo(other: HighlightSeverity): Int = value.compareTo(other.value)

    override fun toString(): String = name

    companion object {
        @JvmField
        val INFORMATION = HighlightSeverity("INFORMATION", 10)

        @JvmField
        val WEAK_WARNING = HighlightSeverity("WEAK_WARNING", 200)

        @JvmField
        val WARNING = HighlightSeverity("WARNING", 300)

        @JvmField
        val ERROR = HighlightSeverity("ERROR", 400)
    }
}
