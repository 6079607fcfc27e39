/*
 * Wraps a textDocument/prepareRename call as a suspending function over a language server, so the
 * caller can decide which server receives it.
 */
package dev.j_a.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a prepareRename request for the textDocument [documentIdentifier] at [position] to the given server.
 */
class PrepareRenameRequest(
    private val documentIdentifier: TextDocumentIdentifier,
    private val position: Position
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? {
    /**
     * The server's answer is returned unchanged. It is a range, a range with placeholder text, a
     * default-behavior flag, or null, which the protocol uses to say renaming is not valid at that
     * position.
     */
    override suspend fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>
    ): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        server.textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position))
}
