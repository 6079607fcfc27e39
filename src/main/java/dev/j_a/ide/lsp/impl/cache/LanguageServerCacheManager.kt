package dev.j_a.ide.lsp.impl.cache

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches server responses per server configuration. Any change sent to the server (a raised modification
 * count) drops them; results that are null or arrive after such a change are not kept.
 */
object LanguageServerCacheManager {
    /**
     * Stored as user data on the configuration, so each configuration keeps its own cache and the
     * cache goes away with it.
     */
    private val CACHE = PluginKey.create<Cache>("dev.j_a.lsp.responseCache")

    /** What a response is cached under: a feature, a document and the request's parameters. */
    data class CacheKey(val feature: String, val documentUri: DocumentUri?, val params: List<Any?>)

    /**
     * A cache belongs to one modification count. A newer count replaces the whole object instead
     * of clearing it.
     */
    private class Cache(val modificationCount: Long) {
        val values = ConcurrentHashMap<CacheKey, Any>()
    }

    /**
     * The varargs are copied into a List so that CacheKey equality compares parameters by value;
     * an array would compare by identity.
     */
    fun key(feature: String, documentUri: DocumentUri?, vararg params: Any?): CacheKey = CacheKey(feature, documentUri, params.toList())

    /** Drops the cached responses of [configuration] for the features whose name starts with [featurePrefix]. */
    fun invalidate(configuration: LanguageServerConfiguration<*>, featurePrefix: String) {
        // Does nothing when no cache has been created yet.
        configuration.getUserData(CACHE)?.values?.keys?.removeIf { it.feature.startsWith(featurePrefix) }
    }

    /** The cached response of [configuration] for [cacheKey], else the result of [supplier]. */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    suspend fun <T> cached(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        cacheKey: CacheKey,
        supplier: suspend () -> T?,
    ): T? {
        // Read before the request, so a change sent while the request runs is detected below.
        val count = configuration.modificationCount
        val cache = configuration.getUserData(CACHE)?.takeIf { it.modificationCount == count }
            ?: Cache(count).also { configuration.putUserData(CACHE, it) }
        cache.values[cacheKey]?.let { return it as T }
        // Null results are returned but never cached, so they are requested again on every call.
        val value = supplier() ?: return null
        // A response computed against an older state is returned to this caller but not stored.
        if (configuration.modificationCount == count) cache.values[cacheKey] = value
        return value
    }
}
