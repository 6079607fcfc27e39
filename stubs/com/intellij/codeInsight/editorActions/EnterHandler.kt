// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.editorActions

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiDocumentManager

/** The Enter key in an editor; a line break does not reach the typed handlers. */
class EnterHandler {
    /**
     * On the EDT, in one write command: a line break at the caret of [editor] (without indent), then every Enter
     * delegate's `postProcessEnter` (until one stops).
     */
    fun execute(editor: Editor) = ApplicationManager.getApplication().invokeAndWait {
        val project = editor.project ?: return@invokeAndWait
        val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@invokeAndWait
        WriteCommandAction.runWriteCommandAction(project, "Enter", null, {
            editor.document.insertString(editor.caretModel.offset, "\n")
            // Only postProcessEnter runs here; the platform also asks each delegate's
            // preprocessEnter before inserting the break.
            EP_NAME.extensionList.firstOrNull { it.postProcessEnter(file, editor, DataContext.EMPTY_CONTEXT) == EnterHandlerDelegate.Result.Stop }
        })
    }

    private companion object {
        val EP_NAME = ExtensionPointName<EnterHandlerDelegate>("com.intellij.enterHandlerDelegate")
    }
}
