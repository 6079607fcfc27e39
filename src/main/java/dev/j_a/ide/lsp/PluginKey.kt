package dev.j_a.ide.lsp

import com.intellij.openapi.util.Key

/**
 * Creates user-data keys whose names are unique to the plugin that bundles this library.
 */
object PluginKey {
    /**
     * Key names alone do not tell plugins apart, so the suffix keeps keys of different bundling
     * plugins from sharing a name.
     */
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key.create(UniquePluginId.create(name))
}
