// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Opens the completion popup while the user types. */
@Service(Service.Level.PROJECT)
class AutoPopupController(private val project: Project) {
    @Volatile
    private var pending: CompletableFuture<Unit> = CompletableFuture.completedFuture(Unit)

    /** Runs basic completion as an automatic popup once the current EDT event (the typing) is over, on a pooled thread. */
    fun scheduleAutoPopup(editor: Editor) {
        val popup = CompletableFuture<Unit>().also { pending = it }
        val application = ApplicationManager.getApplication()
        application.invokeLater {
            application.executeOnPooledThread {
                try {
                    CodeCompletionHandlerBase(CompletionType.BASIC, autopopup = true).invokeCompletion(project, editor)
                } finally {
                    popup.complete(Unit)
                }
            }
        }
    }

    /** Waits at most [timeout] for the popup scheduled last to be computed. */
    fun waitForDelayedActions(timeout: Long, unit: TimeUnit) {
        runCatching { pending.get(timeout, unit) }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): AutoPopupController = project.getService(AutoPopupController::class.java)
    }
}
