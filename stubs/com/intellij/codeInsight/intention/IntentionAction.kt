// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * An action offered at the caret (Alt+Enter): a registered intention or a quick fix of an annotation. It is
 * listed with [getText] where [isAvailable]; [invoke] runs on the EDT, in a write command where [startInWriteAction].
 */
interface IntentionAction {
    fun getText(): String
    fun getFamilyName(): String
    fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean
    fun invoke(project: Project, editor: Editor?, file: PsiFile?)
    fun startInWriteAction(): Boolean
}

/** An intention with further actions in its submenu. */
interface IntentionActionWithOptions : IntentionAction {
    fun getOptions(): List<IntentionAction>
}
