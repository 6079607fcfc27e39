package dev.j_a.ide.lsp.api

import com.google.gson.reflect.TypeToken
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.services.LanguageServer

/** A server seen through suspend functions, which can also stream partial results. */
interface SuspendingIdeLanguageServer<T : LanguageServer> : SuspendingLanguageServer<T> {
    /**
     * Sends [params] with [sender] under a new partial-result token; the items of type [type] that the server
     * streams arrive on the returned channel, which closes when the stream ends.
     */
    fun <O, R : PartialResultParams> requestPartialResults(type: TypeToken<O>, params: R, sender: suspend (params: R) -> Unit): Channel<O>
}
