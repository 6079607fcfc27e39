// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util.text

object StringUtil {
    /** Writes line breaks as the escapes `\n` and `\r`. */
    @JvmStatic
    fun escapeLineBreak(text: String): String = text.replace("\n", "\\n").replace("\r", "\\r")

    /** [text] with each backslash before [c] removed. */
    @JvmStatic
    fun unescapeChar(text: String, c: Char): String = text.replace("\\$c", "$c")

    /** [text] with its first word capitalized, or every word (split at white space) with [allWords]. */
    @JvmStatic
    fun capitalizeWords(text: String, allWords: Boolean): String {
        var first = true
        return text.split(Regex("(?<=\\s)")).joinToString("") { word ->
            (if (first || allWords) word.replaceFirstChar { it.uppercaseChar() } else word).also { first = false }
        }
    }
}
