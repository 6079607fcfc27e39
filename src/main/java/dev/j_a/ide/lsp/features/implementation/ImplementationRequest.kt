/*
 * Wraps a single textDocument/implementation call as a suspend function value, so it can be handed
 * to code that runs it against a server. The document and position are fixed at construction and
 * sent unchanged as ImplementationParams, and the configuration is used only for logging on
 * failure.
 */
package dev.j_a.ide.lsp.features.implementation

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests the implementations at [position] from a language server.
 * An error response from the server is logged and yields `null`.
 */
internal class ImplementationRequest(
    private val documentIdentifier: TextDocumentIdentifier,
    private val position: Position,
    private val configuration: LanguageServerConfiguration<*>,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> Either<List<Location>, List<LocationLink>>? {
    /**
     * The server's reply is returned as is, either plain locations or location links; only
     * ResponseErrorException is caught, so any other exception, including cancellation, propagates
     * to the caller.
     */
    override suspend fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>,
    ): Either<List<Location>, List<LocationLink>>? =
        try {
            server.textDocumentService
                .implementation(
                    ImplementationParams(
                        documentIdentifier,
                        position,
                    )
                )
        } catch (ex: ResponseErrorException) {
            configuration.logger.debug("Failed to fetch implementations for ${configuration.id}", ex)
            null
        }
}
