/*
 * Wraps a semantic-tokens delta request as a suspending function object that holds the document
 * and earlier result id. A caller runs it by passing in a server, whose answer is either a full
 * token set or edits against that result.
 */
package dev.j_a.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests the semantic tokens delta relative to [previousResultId] from a language server.
 */
internal class SemanticTokensDeltaRequest(
    private val documentIdentifier: TextDocumentIdentifier,
    private val previousResultId: String,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> Either<SemanticTokens, SemanticTokensDelta> {
    /**
     * Builds fresh params from the stored values on each call, so one instance can be run against
     * more than one server.
     */
    override suspend fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>
    ): Either<SemanticTokens, SemanticTokensDelta> {
        return server.textDocumentService.semanticTokensFullDelta(
            SemanticTokensDeltaParams(
                documentIdentifier,
                previousResultId
            )
        )
    }
}
