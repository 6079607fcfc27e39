package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher

/**
 * A launcher that owns its connection and can release it.
 */
interface ShutdownAwareLauncher<T> : Launcher<T> {
    /**
     * Stops listening and releases the connection and everything behind it. Later calls do nothing.
     */
    fun shutdown()
}
