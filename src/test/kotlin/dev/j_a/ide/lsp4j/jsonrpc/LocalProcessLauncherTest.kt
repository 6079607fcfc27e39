/*
 * Tests a launcher that runs a language server command as a local process and connects it to a
 * client. The launcher takes two callbacks, one counted as a shutdown and one as a termination
 * report with exit code and error output. The tests check that an orderly LSP initialize, shutdown
 * and exit leads to no termination report, and that a killed process leads to exactly one.
 */
package dev.j_a.ide.lsp4j.jsonrpc

import com.intellij.execution.process.OSProcessHandler
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageServerAdapter
import dev.j_a.ide.lsp.kotlin.services.adapters.NoOpCancellationListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class LocalProcessLauncherTest {
    /**
     * Counted by the launcher's two callbacks; each test gets a fresh instance, so both start at
     * zero.
     */
    private val terminations = AtomicInteger()
    private val shutdowns = AtomicInteger()

    private fun launch(vararg commandLine: String, onTermination: (Int, String?) -> Unit = { _, _ -> }) =
        LocalProcessLauncher(commandLine.toList(), Client(), LanguageServer::class.java, { shutdowns.incrementAndGet() }) { code, err ->
            terminations.incrementAndGet()
            onTermination(code, err)
        }

    @Test
    fun `a server that is initialized and shut down exits without a termination report`() = runBlocking {
        // The path is relative, so the test must run where the example's installed server is
        // found.
        val launcher = launch("example/node_modules/.bin/typescript-language-server", "--stdio")
        launcher.startListening()
        val server = LanguageServerAdapter(launcher.remoteProxy, this, NoOpCancellationListener, Dispatchers.IO)
        val result = withTimeout(60_000) {
            server.initialize(InitializeParams().apply { capabilities = ClientCapabilities() })
        }
        assertNotNull(result.capabilities.completionProvider)
        server.initialized(InitializedParams())
        server.shutdown()
        server.exit()
        // the server exits on its own after exit
        (launcher.process as OSProcessHandler).process.onExit().get(10, TimeUnit.SECONDS)
        // Gives any termination report the exit might cause time to arrive before the counts are
        // checked.
        Thread.sleep(500)
        launcher.shutdown()
        // The second call must not run the shutdown callback again, since exactly one shutdown is
        // expected.
        launcher.shutdown()
        assertEquals(0, terminations.get())
        assertEquals(1, shutdowns.get())
    }

    @Test
    fun `a killed server is reported once with its exit code and error output`() {
        val reported = CompletableFuture<Pair<Int, String?>>()
        // The escaped $$ reaches the shell, which kills itself; a SIGKILL death gives exit code
        // 128 + 9 = 137.
        val launcher = launch("sh", "-c", "echo boom >&2; kill -9 \$\$") { code, err -> reported.complete(code to err) }
        assertEquals(137 to "boom\n", reported.get(10, TimeUnit.SECONDS))
        launcher.shutdown()
        // Leaves time for a second report to appear, so the count of one is meaningful.
        Thread.sleep(200)
        assertEquals(1, terminations.get())
    }

    /**
     * Ignores every notification and answers each message request with a null action.
     */
    private class Client : LanguageClient {
        override fun telemetryEvent(`object`: Any?) = Unit
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = Unit
        override fun showMessage(messageParams: MessageParams) = Unit
        override fun logMessage(message: MessageParams) = Unit
        override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
            CompletableFuture.completedFuture(null)
    }
}
