/*
 * Wraps the progress token, either a string or an integer, in cancel params and sends them through
 * the client's remote server when invoked.
 */
package dev.j_a.ide.lsp.impl.client

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Sends one work-done-progress cancellation request to the language server.
 */
internal class WorkDoneProgressCancelNotification(
    private val client: DefaultIdeLanguageClient,
    private val token: Either<String, Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.remoteServer.cancelProgress(WorkDoneProgressCancelParams(token))
    }
}
