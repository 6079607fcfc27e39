/*
 * Tests when language servers start and stop, judged by the event strings in ide.events. It covers
 * one start for several supported files, and a stop that includes the process tree when the
 * support is removed. It also covers restarts after crashes until the third start, and the
 * shutdown of a server that was stopped during initialize, once that server answers.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.execution.process.OSProcessHandler
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import dev.j_a.ide.lsp.testing.await
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerLifecycleTest {
    @Test
    fun `J1 opening a supported file starts its server once, removing the support stops it`() = TestIde(mapOf("a.ts" to "", "b.ts" to "", "c.txt" to "")).use { ide ->
        ide.open("c.txt")
        ide.open("a.ts")
        val server = ide.server()
        assertEquals("typescript-language-server", server.descriptor.toString())
        val process = ((server as DefaultLanguageServerConfiguration<*>).serverProcess as OSProcessHandler).process.toHandle()
        // Holds the server process plus its children; ifEmpty { null } keeps the wait going until
        // at least one child exists.
        val processes = listOf(process) + await { process.descendants().toList().ifEmpty { null } }
        ide.open("b.ts")
        // Gives an unwanted second start, caused by opening b.ts, time to show up in the events.
        Thread.sleep(500)
        assertEquals(listOf("started 1"), ide.events)

        LanguageServerSupportRegistry.getInstance().remove(ide.support)
        await { ide.events.takeIf { "stopped" in it } }
        // Every process of the server, children included, must end.
        await { true.takeIf { processes.none { it.isAlive } } }
        assertTrue(LanguageServerManager.getInstance(ide.project).serverConfigurations().isEmpty())
    }

    @Test
    fun `a crashed server is restarted until it has started three times, then no more`() {
        val support = TestSupport { listOf(RecordingDescriptor(it)) }
        TestIde(mapOf("a.txt" to "text"), support).use { ide ->
            ide.open("a.txt")
            // Each round waits for the n-th start and then crashes that server.
            repeat(3) { attempt ->
                await { ide.events.takeIf { "started ${attempt + 1}" in it } }
                (support.descriptors.single() as RecordingDescriptor).crash()
            }
            await { ide.events.takeIf { "too many" in it } }
            // Leaves time for any further restart to appear before the events are compared.
            Thread.sleep(4000)
            assertEquals(listOf("started 1", "crashed", "started 2", "crashed", "started 3", "crashed", "too many"), ide.events)
            assertTrue(LanguageServerManager.getInstance(ide.project).serverConfigurations().isEmpty())
            // a restart asked for then starts it anew
            DefaultLanguageServerManager.getInstance(ide.project).ensureServerRestart(support.descriptors.single())
            await { ide.events.takeIf { it.last() == "started 1" } }
        }
    }

    @Test
    fun `a server stopped while it initializes is shut down once it has answered`() {
        val answer = CompletableFuture<Unit>()
        val server = object : RecordingServer() {
            // initialize answers only once answer is completed, which keeps the server in its
            // initializing state.
            override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> = super.initialize(params).thenCombine(answer) { result, _ -> result }
            override fun shutdown(): CompletableFuture<Any> = super.shutdown().also { received += "shutdown" }
        }
        val support = TestSupport { listOf(RecordingDescriptor(it, server)) }
        TestIde(mapOf("a.txt" to "text"), support).use { ide ->
            ide.open("a.txt")
            // Waiting for the initialize request makes stopServers land while initialize is still
            // pending.
            server.next<InitializeParams>()
            LanguageServerManager.getInstance(ide.project).stopServers(support)
            answer.complete(Unit)
            // The stop must still lead to a shutdown request once initialize has been answered.
            assertEquals("shutdown", server.next<String>())
            assertTrue(LanguageServerManager.getInstance(ide.project).serverConfigurations().isEmpty())
        }
    }
}
