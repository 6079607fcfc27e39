package dev.j_a.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a rename request to the given server, renaming the element at [position] in
 * [documentIdentifier] to [newName].
 */
class RenameRequest(
    private val documentIdentifier: TextDocumentIdentifier,
    private val position: Position,
    private val newName: String
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> WorkspaceEdit? {
    /**
     * A null WorkspaceEdit is returned unchanged, so the caller must handle a server that reports
     * no changes.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceEdit? =
        server.textDocumentService.rename(RenameParams(documentIdentifier, position, newName))
}
