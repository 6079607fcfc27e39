/*
 * Sends the LSP formatting or range-formatting request for a prepared task and passes the result
 * back to the IDE request. runFormattingTask registers its scope on the task, asks the server for
 * edits and reports failures or a null response through onError. It then converts the edits to
 * document offsets under a read action, applies them to the current text and hands the normalized
 * text to onTextReady. Cancellation is checked between steps, and a cancelled task reports
 * nothing.
 */
package dev.j_a.ide.lsp.features.formatting

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.features.formatting.AbstractLanguageServerFormattingService.LanguageServerFormattingTask
import dev.j_a.ide.lsp.features.formatting.AbstractLanguageServerFormattingService.LanguageServerFormattingTask.TaskInput
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.util.normalizeLineEndings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit

@Suppress("UnstableApiUsage")
internal suspend fun CoroutineScope.runFormattingTask(
    task: LanguageServerFormattingTask,
    configuration: LanguageServerConfiguration<*>,
    formattingLspRange: Range?,
    taskInput: TaskInput,
    formattingOptions: FormattingOptions,
    project: Project,
) {
    // Storing the scope lets cancel() abort the pending server request.
    task.taskScope.set(this)
    ensureActive()

    val edits = try {
        configuration.sendRequestAsync { it.requestFormatting(formattingLspRange, taskInput, formattingOptions) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!task.isCancelled.get()) {
            task.request.onError(
                LanguageServerMessageBundle.i18n("formatting.notification.error.title"),
                if (e.message != null) {
                    LanguageServerMessageBundle.i18n(
                        "formatting.notification.error.contentWithError",
                        e.message!!,
                    )
                } else {
                    LanguageServerMessageBundle.i18n("formatting.notification.error.content")
                },
            )
        }
        return
    }
    // A null response counts as an error. An empty list instead yields the unchanged text.
    if (edits == null) {
        if (!task.isCancelled.get()) {
            task.request.onError(
                LanguageServerMessageBundle.i18n("formatting.notification.error.title"),
                LanguageServerMessageBundle.i18n("formatting.notification.noContent.content"),
            )
        }
        return
    }
    ensureActive()
    if (task.isCancelled.get()) return
    val formattedText = readAction {
        val document = requireNotNull(
            PsiDocumentManager
                .getInstance(project)
                .getDocument(task.request.context.containingFile)
        )
        // Edit ranges are converted with the server's position encoding against the document as it
        // is now.
        val ranges = edits.map { edit -> configuration.positionEncoding.rangeToTextRange(document, edit.range) to edit.newText }
        document.charsSequence.applyTextEdits(ranges)
    }
    ensureActive()
    if (!task.isCancelled.get()) {
        // Line endings are normalized before the text is handed back to the IDE.
        task.request.onTextReady(formattedText.normalizeLineEndings())
    }
}

/**
 * A non-null range selects rangeFormatting; otherwise the whole document is formatted.
 */
@Suppress("UnstableApiUsage")
private suspend fun SuspendingLanguageServer<*>.requestFormatting(
    formattingLspRange: Range?,
    taskInput: TaskInput,
    formattingOptions: FormattingOptions,
): List<TextEdit>? = if (formattingLspRange != null) {
    textDocumentService.rangeFormatting(
        DocumentRangeFormattingParams(taskInput.documentIdentifier, formattingOptions, formattingLspRange),
    )
} else {
    textDocumentService.formatting(
        DocumentFormattingParams(
            taskInput.documentIdentifier,
            formattingOptions,
        ),
    )
}
