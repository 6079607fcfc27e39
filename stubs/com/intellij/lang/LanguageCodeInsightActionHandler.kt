// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** An editor action's handler for a language; the action uses the first one that is valid for the editor and file. */
interface LanguageCodeInsightActionHandler : CodeInsightActionHandler {
    fun isValidFor(editor: Editor?, file: PsiFile?): Boolean
}
