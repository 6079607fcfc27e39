// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

/** Hints over the editor are printed. */
class HintManager private constructor() {
    fun showErrorHint(editor: Editor, text: String) = println("[hint] $text")

    companion object {
        private val INSTANCE = HintManager()

        @JvmStatic
        fun getInstance(): HintManager = INSTANCE
    }
}
