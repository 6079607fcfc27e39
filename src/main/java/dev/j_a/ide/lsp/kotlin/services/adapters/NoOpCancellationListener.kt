/*
 * Supplies a CancellationListener that drops the progress token of every cancelled request.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Ignores cancelled requests.
 */
object NoOpCancellationListener : CancellationListener {
    override fun requestCancelled(progressToken: Either<String, Int>) = Unit
}
