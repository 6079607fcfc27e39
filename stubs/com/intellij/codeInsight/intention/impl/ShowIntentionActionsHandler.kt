// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** Applies the action the user chose from the Alt+Enter list. */
object ShowIntentionActionsHandler {
    /** Invokes [action] on the EDT, inside a write command named [commandName] where the action asks for one. */
    @JvmStatic
    fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, commandName: String) =
        ApplicationManager.getApplication().invokeAndWait {
            if (action.startInWriteAction()) {
                WriteCommandAction.runWriteCommandAction(file.project, commandName, null, { action.invoke(file.project, editor, file) })
            } else {
                action.invoke(file.project, editor, file)
            }
        }
}
