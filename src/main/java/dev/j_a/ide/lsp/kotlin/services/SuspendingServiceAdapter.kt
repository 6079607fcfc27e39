package dev.j_a.ide.lsp.kotlin.services

import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.WorkDoneProgressParams
import java.util.concurrent.CompletableFuture

/**
 * Sends the requests and notifications of the lsp4j service [delegate] on [dispatcher] and awaits
 * their results in the calling coroutine.
 */
open class SuspendingServiceAdapter<T>(
    val delegate: T,
    private val cancellationListener: CancellationListener,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Sends [request] and returns its result. Cancelling the caller cancels the request's future,
     * so the server is sent `$/cancelRequest`, and the work-done token of [params], if any, is
     * passed to the [CancellationListener].
     */
    suspend fun <R> get(params: Any?, request: () -> CompletableFuture<out R>): R = try {
        // request() is called inside withContext, so the message is sent on dispatcher. await
        // cancels the future if the caller is cancelled while waiting.
        withContext(dispatcher) { request().await() }
    } catch (e: CancellationException) {
        (params as? WorkDoneProgressParams)?.workDoneToken?.let { cancellationListener.requestCancelled(it) }
        // Rethrown so that cancellation still reaches the caller. Failures other than
        // CancellationException skip the listener and pass through unchanged.
        throw e
    }

    /**
     * Notifications have no reply, so this returns as soon as the delegate call returns on
     * dispatcher.
     */
    protected suspend fun notify(notification: () -> Unit) = withContext(dispatcher) { notification() }
}
