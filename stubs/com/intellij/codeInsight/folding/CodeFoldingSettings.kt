// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.folding

/** Which fold regions the editor collapses when it opens a file; the IDE's defaults. */
class CodeFoldingSettings private constructor() {
    @JvmField
    var COLLAPSE_IMPORTS = true

    @JvmField
    var COLLAPSE_DOC_COMMENTS = false

    companion object {
        private val INSTANCE = CodeFoldingSettings()

        @JvmStatic
        fun getInstance(): CodeFoldingSettings = INSTANCE
    }
}
