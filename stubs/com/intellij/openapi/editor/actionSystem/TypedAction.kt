// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.actionSystem

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiDocumentManager

/** Typing a character into an editor. */
class TypedAction private constructor() {
    /**
     * Types [charTyped] at the caret of [editor] on the EDT, as the IDE does: every typed handler's `checkAutoPopup`
     * (until one stops), then, in one write command, the character inserted and every handler's `charTyped` (until one stops).
     */
    fun actionPerformed(editor: Editor, charTyped: Char) = ApplicationManager.getApplication().invokeAndWait {
        val project = editor.project ?: return@invokeAndWait
        val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@invokeAndWait
        val handlers = EP_NAME.extensionList
        handlers.firstOrNull { it.checkAutoPopup(charTyped, project, editor, file) == TypedHandlerDelegate.Result.STOP }
        WriteCommandAction.runWriteCommandAction(project, "Typing", null, {
            // Unlike the IntelliJ Platform, this stub calls no `beforeCharTyped` and inserts at
            // the caret without replacing the selection.
            editor.document.insertString(editor.caretModel.offset, charTyped.toString())
            handlers.firstOrNull { it.charTyped(charTyped, project, editor, file) == TypedHandlerDelegate.Result.STOP }
        })
    }

    companion object {
        private val EP_NAME = ExtensionPointName<TypedHandlerDelegate>("com.intellij.typedHandler")
        private val INSTANCE = TypedAction()

        @JvmStatic
        fun getInstance(): TypedAction = INSTANCE
    }
}
