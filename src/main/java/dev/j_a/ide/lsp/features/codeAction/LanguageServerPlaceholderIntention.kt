package dev.j_a.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionWithOptions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter

/**
 * Stands for the [slot]-th code action the language servers offer at the caret, so that each of the first
 * server actions is listed as an intention of its own. [isAvailable] loads the actions (cached per document
 * state) and keeps the one of this slot for [getText] and [invoke].
 */
abstract class LanguageServerPlaceholderIntention(private val slot: Int) : IntentionActionWithOptions {
    /**
     * isAvailable writes this field and getText and invoke read it, possibly on other threads.
     */
    @Volatile
    private var action: LanguageServerActionAdapter? = null

    override fun getText(): String = action?.title ?: getFamilyName()

    override fun getFamilyName(): String = "Language server code action"

    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        if (editor == null || file == null) return false
        // Blocks the calling thread until the actions are loaded; cancelling the current progress
        // cancels the wait.
        action = runBlockingCancellable {
            LanguageServerCodeActionCache.loadCodeActions(project, file, editor.caretModel.offset)
        }.getOrNull(slot)
        // A disabled action is kept for getText but makes the intention unavailable.
        return action?.isEnabled == true
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Runs the action picked by the last isAvailable; with none it does nothing.
        action?.execute(project, file)
    }

    /** The action resolves with the server and applies its edit itself. */
    override fun startInWriteAction(): Boolean = false

    override fun getOptions(): List<IntentionAction> = listOf(EditServerIntentionSettingsIntention())
}
