// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** What an editor action does in [file], open in [editor]; performed on the EDT. */
interface CodeInsightActionHandler {
    fun invoke(project: Project, editor: Editor, file: PsiFile)
}
