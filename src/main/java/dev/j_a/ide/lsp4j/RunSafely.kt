package dev.j_a.ide.lsp4j

import com.intellij.openapi.diagnostic.Logger

/**
 * Runs cleanup code whose failure must not stop the code after it: an exception is logged and
 * contained.
 */
object RunSafely {
    private val LOG = Logger.getInstance(RunSafely::class.java)

    @JvmStatic
    fun runSafely(block: () -> Unit) {
        // Only Exception is caught. Errors still propagate.
        try {
            block()
        } catch (e: Exception) {
            LOG.warn("Contained failure", e)
        }
    }

    /**
     * This lets a caller write RunSafely { ... }.
     */
    operator fun invoke(block: () -> Unit) = runSafely(block)
}
