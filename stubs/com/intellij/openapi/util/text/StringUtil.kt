// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util.text

object StringUtil {
    /** Writes line breaks as the escapes `\n` and `\r`. */
    @JvmStatic
    fun escapeLineBreak(text: String): String = text.replace("\n", "\\n").replace("\r", "\\r")
}
