// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util.io

object FileUtilRt {
    /** [name] without the text from its last dot on. */
    @JvmStatic
    fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')

    /** The text after the last dot of [fileName], empty without a dot. */
    @JvmStatic
    fun getExtension(fileName: String): String = fileName.substringAfterLast('.', "")
}
