package dev.j_a.ide.lsp4j.jsonrpc

import com.intellij.execution.process.ProcessHandler

/**
 * A launcher whose server runs as a local [process].
 */
interface ProcessAwareLauncher {
    /**
     * Handler of the local process the server runs in.
     */
    val process: ProcessHandler
}
