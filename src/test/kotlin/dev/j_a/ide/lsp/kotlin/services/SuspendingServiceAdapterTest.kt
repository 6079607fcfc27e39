/*
 * Checks what happens when a coroutine waiting in SuspendingServiceAdapter.get is cancelled. The
 * future returned by get's block must be cancelled, and the request's work-done token must go to
 * the adapter's cancellation callback.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture

class SuspendingServiceAdapterTest {
    @Test
    fun `cancelling an awaited request cancels its future and reports its work-done token`() = runBlocking {
        val cancelled = mutableListOf<Either<String, Int>>()
        val adapter = SuspendingServiceAdapter(Unit, { cancelled += it }, Dispatchers.IO)
        val future = CompletableFuture<Hover>()
        // The block completes this, so the cancel below hits while get awaits the future, not
        // before the request exists.
        val sent = CompletableDeferred<Unit>()
        val request = launch {
            adapter.get<Hover>(HoverParams().apply { workDoneToken = Either.forRight(7) }) { sent.complete(Unit); future }
        }
        sent.await()
        request.cancelAndJoin()
        assertTrue(future.isCancelled)
        // The token is reported exactly as given, here in its number form 7.
        assertEquals(listOf(Either.forRight<String, Int>(7)), cancelled)
    }
}
