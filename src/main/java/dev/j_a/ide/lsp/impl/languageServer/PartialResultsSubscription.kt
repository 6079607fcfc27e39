package dev.j_a.ide.lsp.impl.languageServer

import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Results arrive on the untyped channel and are read as resultItemType.
 */
data class PartialResultsSubscription<T> internal constructor(
    val channel: Channel<*>,
    /**
     * The type of a single partial result item.
     */
    val resultItemType: TypeToken<out T>,
    /**
     * A scope for work regarding the processing of partial results.
     */
    val scope: CoroutineScope,
)
