/*
 * A suspend function object that, when run, closes the subscription's channel so its consumers
 * receive no further partial results.
 */
package dev.j_a.ide.lsp.impl.client

import dev.j_a.ide.lsp.impl.languageServer.PartialResultsSubscription

import kotlinx.coroutines.CoroutineScope

/**
 * Closes one partial-result channel.
 */
internal class ClosePartialResults(
    private val subscription: PartialResultsSubscription<*>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        subscription.channel.close()
    }
}
