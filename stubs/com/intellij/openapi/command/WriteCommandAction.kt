// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Commands (undo units) are not modelled: a write command is a write action. */
abstract class WriteCommandAction {
    companion object {
        @JvmStatic
        fun runWriteCommandAction(project: Project?, commandName: String?, groupID: String?, runnable: Runnable, vararg files: PsiFile) =
            ApplicationManager.getApplication().runWriteAction { runnable.run() }
    }
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { ApplicationManager.getApplication().runWriteAction(action) }
