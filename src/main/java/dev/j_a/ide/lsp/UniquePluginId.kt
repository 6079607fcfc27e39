package dev.j_a.ide.lsp

/**
 * Makes ids unique to the plugin that bundles this library: the id is suffixed with the package
 * this library runs in, which a bundling plugin relocates to its own.
 */
object UniquePluginId {
    /**
     * Read once, from the package this class is loaded in.
     */
    private val owner: String = UniquePluginId::class.java.packageName

    @JvmStatic
    fun create(id: String): String = "$id@$owner"
}
