/*
 * Wraps a full semantic-tokens request as a suspending function object that holds only the
 * document and is run by passing in a server.
 */
package dev.j_a.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests the full semantic tokens of a document from a language server.
 */
internal class SemanticTokensFullRequest(
    private val documentIdentifier: TextDocumentIdentifier,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> SemanticTokens {
    /**
     * Builds new params from the stored identifier on each call and returns the server's token set
     * as received.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): SemanticTokens {
        return server.textDocumentService.semanticTokensFull(
            SemanticTokensParams(
                documentIdentifier
            )
        )
    }
}
