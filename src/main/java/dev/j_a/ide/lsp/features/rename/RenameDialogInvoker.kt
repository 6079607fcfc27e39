package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Shows the rename dialog to the user, filled in with the current [renamedElementText].
 * If the dialog is confirmed, the rename is performed by [renamer] with the server of [configuration].
 */
internal class RenameDialogInvoker(
    private val project: Project,
    private val configuration: LanguageServerConfiguration<*>,
    private val renamedElementText: String,
    private val documentIdentifier: TextDocumentIdentifier,
    private val position: Position,
    private val renamer: LanguageServerChoosingRenamer
) : suspend (CoroutineScope) -> Unit {
    /**
     * The rename runs only if the dialog is confirmed, and it uses the name typed into the dialog
     * rather than renamedElementText.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val dialog = LanguageServerRenameDialog(project, configuration, renamedElementText, documentIdentifier, position)
        // Cancelling the dialog ends here without sending a rename. The scope argument is not
        // used.
        if (dialog.showAndGet()) {
            // The rename request runs under a modal progress, which blocks the user from editing
            // files until the server's edit is applied.
            runWithModalProgressBlocking(
                project,
                LanguageServerMessageBundle.i18n("rename.dialog.progress.renaming")
            ) {
                // runWithModalProgressBlocking blocks the calling thread until this returns.
                // dialog.newName is read after the dialog closed, so it is the confirmed name.
                renamer.performLanguageServerRename(configuration, documentIdentifier, position, dialog.newName)
            }
        }
    }
}
