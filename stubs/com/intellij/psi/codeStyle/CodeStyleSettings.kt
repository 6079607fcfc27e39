// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi.codeStyle

import com.intellij.openapi.fileTypes.FileType

/** The code style of the project, the same for every kind of file: indents of [TAB_SIZE] spaces by default. */
class CodeStyleSettings {
    @JvmField
    var USE_TAB_CHARACTER = false

    @JvmField
    var TAB_SIZE = 4

    /**
     * Ignores the file type; the IDE reads the indent options of its language.
     */
    fun useTabCharacter(fileType: FileType?): Boolean = USE_TAB_CHARACTER

    fun getTabSize(fileType: FileType?): Int = TAB_SIZE
}
