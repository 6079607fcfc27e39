/*
 * Decodes one JSON batch of partial results into the subscription's item type and sends each
 * decoded item, in order, into the subscription's channel. For an Either item type, each array
 * element is tried against both type arguments in turn. For any other type, the whole value is
 * deserialized at once as an array of the raw item class.
 */
package dev.j_a.ide.lsp.impl.client

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.impl.languageServer.PartialResultsSubscription
import dev.j_a.ide.lsp.util.countAnnotatedMembers

import java.lang.reflect.ParameterizedType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Sends one batch of resolved partial results into one subscription.
 */
internal class SendPartialResults(
    private val subscription: PartialResultsSubscription<*>,
    private val value: Any,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        val dataTypeClass = subscription.resultItemType.rawType

        val array: Array<Any?> = if (dataTypeClass == Either::class.java) {
            // Special handling for `Either` cases.
            val eitherType = (subscription.resultItemType.type as ParameterizedType)
                .also { assert(it.actualTypeArguments.size == 2) }
            val leftType = eitherType.actualTypeArguments[0]
            val rightType = eitherType.actualTypeArguments[1]

            // Both candidates are ordered by ascending count of deprecated members; sortedBy is
            // stable, so on a tie the left type is tried first.
            val tryParseTypes = listOf(leftType, rightType)
                // Prefer parsing into types with fewer deprecated members.
                .sortedBy { t -> t.countAnnotatedMembers(java.lang.Deprecated::class.java) }
            val values = mutableListOf<Any>()
            for (element in value as JsonArray) {
                // The first type that parses wins and the break skips the other. An element that
                // fails for both types is silently dropped from the batch.
                for (clazz in tryParseTypes) {
                    try {
                        val item = LanguageServerGson.getDefaultGson().fromJson<Any?>(element, clazz)
                        values += if (clazz == leftType) Either.forLeft<Any?, Any?>(item) else {
                            assert(clazz == rightType)
                            Either.forRight<Any?, Any?>(item)
                        }
                        break
                    } catch (e: JsonParseException) {
                    }
                }
            }
            values.toTypedArray()
        } else {
            LanguageServerGson.getDefaultGson().fromJson<Any?>(
                value as JsonElement,
                // Deserializing as array.
                dataTypeClass.arrayType(),
            ) as Array<Any?>
        }
        // send suspends while the channel's buffer is full and throws if the channel has already
        // been closed.
        for (item in array) {
            (subscription.channel as Channel<Any?>).send(item)
        }
    }
}
