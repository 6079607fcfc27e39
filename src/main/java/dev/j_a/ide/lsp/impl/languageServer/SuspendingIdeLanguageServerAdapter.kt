/*
 * Lets callers receive a request's partial results through a channel. requestPartialResults takes
 * a fresh token and registers a subscription under it in partialResultsSubscriptions. It then
 * writes the token into the request params and sends the request on a child scope that runs one
 * task at a time. Closing the returned channel cancels that scope and removes the registration, so
 * the map entry lasts only as long as the channel stays open.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.google.gson.reflect.TypeToken
import com.intellij.platform.util.coroutines.childScope
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageServerAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely.runSafely
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

class SuspendingIdeLanguageServerAdapter<T : LanguageServer>(
    delegate: T,
    serverScope: CoroutineScope,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : LanguageServerAdapter<T>(delegate, serverScope, cancellationListener, dispatcher),
    SuspendingIdeLanguageServer<T> {
    private val partialResponseTokens = IntWorkDoneSequence()
    /**
     * Keyed by the partial-result token; an entry is added before the request is sent and removed
     * when its channel closes.
     */
    internal val partialResultsSubscriptions = ConcurrentHashMap<Either<String, Int>, PartialResultsSubscription<*>>()

    override  fun <O, R : PartialResultParams> requestPartialResults(
        type: TypeToken<O>,
        params: R,
        sender: suspend (params: R) -> Unit,
    ): Channel<O> {
        val token = partialResponseTokens.nextToken()
        // Only checked when assertions are enabled; otherwise a repeated token would replace the
        // earlier subscription.
        assert(!partialResultsSubscriptions.containsKey(token))
        // partial results of one request are handled one at a time
        val partialResultsScope: CoroutineScope = serverScope.childScope(
            "requestPartialResults, $token",
            Dispatchers.IO.limitedParallelism(1)
        )

        // Unlimited capacity, so adding a result never suspends the code that delivers it.
        val channel = Channel<O>(Channel.UNLIMITED)
        // The cancel and the unregister steps sit in separate runSafely blocks, so that a problem
        // in the first does not stop the second.
        channel.invokeOnClose {
            runSafely {
                partialResultsScope.cancel("Channel was closed")
            }
            runSafely {
                LOG.debug("Unregistering partial results token $token")
                partialResultsSubscriptions.remove(token)
            }
        }
        // Registered before the token is set and the request is sent, so any result sent back with
        // this token finds its subscription.
        partialResultsSubscriptions[token] =
            PartialResultsSubscription(channel, type, partialResultsScope)
        params.partialResultToken = token
        partialResultsScope.launch {
            try {
                sender.invoke(params)
            } catch (t: Throwable) {
                // Closing the channel runs the cleanup above; the error is then rethrown inside
                // the scope.
                channel.close()
                throw t
            }
        }
        // Returned at once; the request itself runs asynchronously in partialResultsScope.
        return channel
    }

}
