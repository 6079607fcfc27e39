package dev.j_a.ide.lsp.api.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.Nls

/** A code action or a command of a server, as the IDE offers it: a quick fix of a diagnostic or an intention. */
interface LanguageServerActionAdapter {
    /**
     * The title is used both as the intention's text and as its family name.
     */
    val title: @Nls String

    /** Whether the server marks the action as the preferred one. */
    val isPreferred: Boolean

    /** False when the server gives a reason why the action cannot be applied now. */
    val isEnabled: Boolean

    /** The LSP code action kind, e.g. `quickfix`; null where the server gives none. */
    val actionKind: String?

    /** Applies the action from the EDT: resolves it where the server supports that, applies its edit, then runs its command. */
    fun execute(project: Project, file: PsiFile?)

    /** Applies the action as the server gave it, from inside a write action. */
    fun applyInsideWriteAction(project: Project)
}

/** [action] as an intention (a quick fix of an annotation); it is applied from the EDT outside a write action. */
class LanguageServerActionIntention(val action: LanguageServerActionAdapter) : IntentionAction {
    override fun getText(): String = action.title

    /**
     * Using the title as the family name makes every action its own family.
     */
    override fun getFamilyName(): String = action.title

    /**
     * A disabled action is not offered at all rather than being shown greyed out.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = action.isEnabled

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = action.execute(project, file)

    /**
     * This returns false because execute is meant to run from the EDT outside a write action, so
     * the platform must not start one around invoke.
     */
    override fun startInWriteAction(): Boolean = false
}
