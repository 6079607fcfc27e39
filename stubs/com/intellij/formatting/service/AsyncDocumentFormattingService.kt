// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.formatting.service

import com.intellij.application.options.CodeStyle
import com.intellij.formatting.FormattingContext
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** A formatting service whose task computes the formatted text in the background and hands it to its request. */
abstract class AsyncDocumentFormattingService : FormattingService {
    /** Runs on a pooled thread; [cancel] is called when its result is no longer awaited. */
    interface FormattingTask : Runnable {
        fun cancel(): Boolean
    }

    /** Called on the EDT; null declines the request. */
    protected abstract fun createFormattingTask(formattingRequest: AsyncFormattingRequest): FormattingTask?

    /** The group of the notifications that tell of a failed formatting. */
    protected abstract fun getNotificationGroupId(): String

    /**
     * Makes the task on the EDT and runs it on a pooled thread; the text it hands on (within 30 s) replaces the document's
     * text in a write command on the EDT, and an error it reports is shown as a notification.
     */
    override fun formatRanges(file: PsiFile, ranges: List<TextRange>) {
        val application = ApplicationManager.getApplication()
        val document = file.viewProvider.document ?: return
        val result = CompletableFuture<String?>()
        val request = object : AsyncFormattingRequest {
            override val context = FormattingContext(file.project, file.virtualFile, file, CodeStyle.getSettings(file))
            override val formattingRanges = ranges

            // Reformat Code may change more than whitespace
            override fun canChangeWhitespaceOnly() = false
            override fun onTextReady(updatedText: String?) {
                result.complete(updatedText)
            }

            override fun onError(title: String, message: String) {
                Notification(getNotificationGroupId(), title, message, NotificationType.ERROR).notify(file.project)
                result.complete(null)
            }
        }
        var task: FormattingTask? = null
        application.invokeAndWait { task = createFormattingTask(request) }
        val started = task ?: return
        application.executeOnPooledThread(started)
        val text = try {
            result.get(30, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            started.cancel()
            null
        }
        if (text != null && text != document.text) {
            application.invokeAndWait { WriteCommandAction.runWriteCommandAction(file.project, getName(), null, { document.setText(text) }) }
        }
    }
}
