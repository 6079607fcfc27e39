// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.ex

/** The editor settings of the application, with their defaults: trailing spaces are stripped from changed lines only. */
class EditorSettingsExternalizable private constructor() {
    var stripTrailingSpaces: String = "Changed"
    var isRemoveTrailingBlankLines: Boolean = false
    var isEnsureNewLineAtEOF: Boolean = false

    companion object {
        const val STRIP_TRAILING_SPACES_WHOLE = "Whole"
        private val INSTANCE = EditorSettingsExternalizable()

        @JvmStatic
        fun getInstance(): EditorSettingsExternalizable = INSTANCE
    }
}
