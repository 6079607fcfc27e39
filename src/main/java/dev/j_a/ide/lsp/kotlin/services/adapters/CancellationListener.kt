package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Told when a request to the server that carried a work-done token was cancelled by the client.
 */
fun interface CancellationListener {
    /**
     * The token is a string or an integer, as LSP allows for progress tokens.
     */
    fun requestCancelled(progressToken: Either<String, Int>)
}
