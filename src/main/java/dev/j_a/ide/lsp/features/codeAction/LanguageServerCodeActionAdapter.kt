/*
 * Wraps a server CodeAction so the IDE can list it with its title, kind, preferred flag and
 * enabled state, and then apply it. execute runs on the EDT under modal progress: it resolves the
 * action through the server when both sides support resolving, applies any workspace edit in an
 * undoable write command back on the EDT, and then runs any attached command.
 * applyInsideWriteAction is for callers that already hold write access and applies the unresolved
 * action's edit and command directly. Both return without effect when the configuration id no
 * longer maps to a configuration in the project.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.impl.workspace.WorkspaceEdits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.ExecuteCommandParams
import org.jetbrains.annotations.Nls

data class LanguageServerCodeActionAdapter(
    @NlsSafe val configurationId: LanguageServerConfigurationId,
    val codeAction: CodeAction,
) : LanguageServerActionAdapter {
    override val title: @Nls String get() = codeAction.title
    /**
     * A missing preferred flag counts as not preferred.
     */
    override val isPreferred: Boolean get() = codeAction.isPreferred ?: false
    /**
     * Disabled only when a reason string is present; a disabled entry whose reason is null still
     * counts as enabled.
     */
    override val isEnabled: Boolean get() = codeAction.disabled?.reason == null
    override val actionKind: String? get() = codeAction.kind

    override fun execute(
        project: Project,
        file: PsiFile?,
    ) {
        ThreadingAssertions.assertEventDispatchThread()
        val conf = configurationId.find(project) ?: return
        // Blocks the EDT behind a modal progress dialog titled with the action's title until
        // resolving, editing and command execution finish.
        runWithModalProgressBlocking(project, title) {
            // Let the server fill in the edit and command only when it supports resolving
            val resolvedCodeAction =
                if (conf.isSupported(
                        file?.virtualFile,
                        ServerFeatures.TextDocument.codeActionResolve,
                        ClientFeatures.TextDocument.codeActionResolve,
                    )
                ) {
                    conf.sendRequestAsync {
                        conf.server.textDocumentService.resolveCodeAction(codeAction)
                    }
                } else {
                    codeAction
                }
            // A null resolution stops here, so neither the edit nor the command is applied.
            if (resolvedCodeAction == null) return@runWithModalProgressBlocking
            // The edit goes back to the EDT, and the write command records it as one undoable step
            // named after the resolved title.
            withContext(Dispatchers.EDT) {
                if (resolvedCodeAction.edit != null) {
                    WriteCommandAction.runWriteCommandAction(project, resolvedCodeAction.title, null, {
                        WorkspaceEdits.applyInsideWriteAction(conf.positionEncoding, resolvedCodeAction.edit)
                    })
                }
            }
            // The command runs only after the edit block has completed, so it sees the edited
            // documents.
            if (resolvedCodeAction.command != null) {
                LanguageServerCommand.executeCommand(
                    conf,
                    ExecuteCommandParams(resolvedCodeAction.command.command, resolvedCodeAction.command.arguments),
                )
            }
        }
    }

    override fun applyInsideWriteAction(project: Project) {
        // The caller must already hold the write lock.
        ThreadingAssertions.assertWriteAccess()
        val conf = configurationId.find(project) ?: return
        // No resolve request is made here, so only the edit and command from the server's first
        // response are used.
        if (codeAction.edit != null) {
            WorkspaceEdits.applyInsideWriteAction(conf.positionEncoding, codeAction.edit)
        }
        if (codeAction.command != null) {
            // The command is executed while the caller's write action is still held.
            LanguageServerCommand.executeCommand(
                conf,
                ExecuteCommandParams(codeAction.command.command, codeAction.command.arguments),
            )
        }
    }
}
