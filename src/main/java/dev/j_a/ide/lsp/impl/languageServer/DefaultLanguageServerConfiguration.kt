/*
 * Bundles what belongs to one language server connection in a project: the descriptor, the
 * coroutine-based server wrapper, its capabilities, the launcher, the process and both client
 * objects. It sends work to the server through the server's coroutine scope, either without
 * waiting or suspending until a result arrives. On construction it registers a base-path listener
 * for watched-file change requests, scoped to the configuration's disposable. A modification
 * counter lets callers detect changes, and the position encoding is resolved lazily from the
 * static capabilities. Equality and hashing are written by hand and leave the project out.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.UserDataHolderBase
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.impl.client.DefaultIdeLanguageClient
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingServiceAdapter
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/**
 * The generated data-class equals and hashCode are replaced below, so two configurations for
 * different projects but with identical other fields compare equal.
 */
internal data class DefaultLanguageServerConfiguration<T : LanguageServer>(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<T>,
    override val disposable: Disposable,
    override val server: SuspendingIdeLanguageServer<T>,
    override val serverCapabilities: ServerCapabilitiesStore,
    val serverLauncher: Launcher<out LanguageServer>,
    val serverProcess: ProcessHandler? = null,
    override val serverInfo: ServerInfo?,
    override val clientCapabilities: ClientCapabilities,
    override val ideClient: DefaultIdeLanguageClient,
    val lsp4jClient: LanguageClient
) : UserDataHolderBase(),
    LanguageServerConfiguration<T> {

    /**
     * This block runs before the property initializers declared after it, so it can only use
     * constructor parameters.
     */
    init {
        val basePathListener = DidChangeNotificationBasePathListener()
        // Registering with the configuration's disposable means the listener is disposed when that
        // disposable is.
        Disposer.register(disposable, basePathListener)
        serverCapabilities.addListener(
            request = ServerRequests.Workspace.didChangeWatchedFiles,
            listener = basePathListener
        )
    }

    /**
     * Only incrementModificationCounter advances this counter; modificationCount reads it back.
     */
    private val modifications = SimpleModificationTracker()

    override fun incrementModificationCounter() {
        modifications.incModificationCount()
    }

    override val modificationCount: Long
        get() = modifications.modificationCount

    /**
     * Computed once during construction, after the init block, and kept for the object's lifetime.
     */
    override val id: LanguageServerConfigurationId = LanguageServerConfigurationId.create(languageServerSupport)

    // Servers which don't announce a supported encoding fall back to UTF-16
    override val positionEncoding by lazy {
        // The value is read on first access and cached, so capability changes made later have no
        // effect. For example, a null or "utf-16" value gives Utf16, and "utf-8" gives Utf8.
        when (serverCapabilities.staticCapabilities.positionEncoding) {
            "utf-8" -> PositionEncoding.Utf8
            "utf-16" -> PositionEncoding.Utf16
            "utf-32" -> PositionEncoding.Utf32
            else -> PositionEncoding.Utf16
        }
    }

    override fun sendRequest(action: suspend (server: SuspendingLanguageServer<T>) -> Unit) {
        // Fire-and-forget: the action runs in the server's scope, so it is cancelled with that
        // scope and its failures are not reported to the caller. It starts on the calling thread, so
        // notifications (document changes) reach the server in the order they were sent.
        server.serverScope.launch(start = CoroutineStart.UNDISPATCHED) {
            action(server)
        }
    }

    /**
     * The caller suspends until the action finishes; a failure in the action is rethrown by await,
     * and cancelling the server scope makes await throw a cancellation.
     */
    override suspend fun <R> sendRequestAsync(action: suspend (server: SuspendingLanguageServer<T>) -> R): R {
        return server.serverScope.async {
            action(server)
        }.await()
    }


    /**
     * Requires the server to be a SuspendingServiceAdapter, or the cast throws. The action gets
     * the raw delegate and the params pass through the adapter's get. The Deferred is discarded,
     * so the caller never sees the result or a failure. Unlike sendRequest it uses default
     * dispatching, so it does not start on the calling thread.
     */
    fun sendCustomRequest(params: Any?, action: (server: T) -> CompletableFuture<*>) {
        server.serverScope.async {
            (server as SuspendingServiceAdapter<T>).get(params) {
                action(server.delegate)
            }
        }
    }

    /**
     * Same path as sendCustomRequest, but suspends until the returned future completes and yields
     * its value.
     */
    suspend fun <R> sendCustomRequestAsync(params: Any?, action: (server: T) -> CompletableFuture<R>): R {
        return server.serverScope.async {
            (server as SuspendingServiceAdapter<T>).get(params) {
                action(server.delegate)
            }
        }.await()
    }

    override fun toString(): String {
        // Reading positionEncoding here forces its lazy evaluation.
        return "DefaultLanguageServerConfiguration(descriptor=$descriptor, id=$id, serverInfo=$serverInfo, positionEncoding=$positionEncoding)"
    }

    // The project is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DefaultLanguageServerConfiguration<*>

        // Every constructor property except the project is compared, plus the tracker, id and
        // position encoding.
        if (descriptor != other.descriptor) return false
        if (disposable != other.disposable) return false
        if (server != other.server) return false
        if (serverCapabilities != other.serverCapabilities) return false
        if (serverLauncher != other.serverLauncher) return false
        if (serverProcess != other.serverProcess) return false
        if (serverInfo != other.serverInfo) return false
        if (clientCapabilities != other.clientCapabilities) return false
        if (ideClient != other.ideClient) return false
        if (lsp4jClient != other.lsp4jClient) return false
        if (modifications != other.modifications) return false
        if (id != other.id) return false
        // Comparing this forces the lazy encoding on both objects.
        if (positionEncoding != other.positionEncoding) return false

        return true
    }

    /**
     * Uses the same fields as equals so that equal objects get equal hashes. Each null nullable
     * field adds 0 before the next multiply by 31.
     */
    override fun hashCode(): Int {
        var result = descriptor.hashCode()
        result = 31 * result + disposable.hashCode()
        result = 31 * result + server.hashCode()
        result = 31 * result + serverCapabilities.hashCode()
        result = 31 * result + serverLauncher.hashCode()
        result = 31 * result + (serverProcess?.hashCode() ?: 0)
        result = 31 * result + (serverInfo?.hashCode() ?: 0)
        result = 31 * result + clientCapabilities.hashCode()
        result = 31 * result + ideClient.hashCode()
        result = 31 * result + lsp4jClient.hashCode()
        result = 31 * result + modifications.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + positionEncoding.hashCode()
        return result
    }


}
