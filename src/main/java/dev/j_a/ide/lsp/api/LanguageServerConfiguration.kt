package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerValueFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** A started server of a project: its connection, its capabilities and the client that serves it. */
interface LanguageServerConfiguration<T : LanguageServer> : UserDataHolderEx {
    val project: Project
    val descriptor: LanguageServerDescriptor<T>

    /** Disposed when the server stops. */
    val disposable: Disposable
    val server: SuspendingIdeLanguageServer<T>
    val serverCapabilities: ServerCapabilitiesStore
    val serverInfo: ServerInfo?

    /** The capabilities announced to the server. */
    val clientCapabilities: ClientCapabilities
    val ideClient: IdeLanguageClient
    val id: LanguageServerConfigurationId
    /**
     * The encoding agreed with the server for character offsets in positions.
     */
    val positionEncoding: PositionEncoding

    /** Raised by every change sent to the server. */
    val modificationCount: Long

    /**
     * Call after each change sent to the server, so [modificationCount] keeps growing.
     */
    fun incrementModificationCounter()

    /**
     * Taken from the descriptor, so all servers of one descriptor share it.
     */
    val languageServerSupport: LanguageServerSupport
        get() = descriptor.serverSupport

    /**
     * Log through the support's logger unless an implementation overrides this.
     */
    val logger: Logger
        get() = languageServerSupport.logger

    /**
     * Whether the server offers [serverFeature] for [file] (for the whole workspace without a file) and the
     * IDE announced [clientFeature]; a null client feature is not checked.
     */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature<*>, clientFeature: ClientFeature?): Boolean =
        serverFeature.isSupported(serverCapabilities, file, file?.let { descriptor.getLanguageId(it) }) &&
            (clientFeature == null || clientFeature in clientCapabilities)

    /**
     * The value of [serverFeature] for [file] (for the whole workspace without a file) where the server offers it
     * and the IDE announced [clientFeature]; a null client feature is not checked.
     */
    fun <V> getValueIfSupported(file: VirtualFile?, serverFeature: ServerValueFeature<*, V>, clientFeature: ClientFeature?): V? =
        if (clientFeature == null || clientFeature in clientCapabilities) {
            // Unlike isSupported, the server side is not checked first here; getValue alone
            // decides from the capabilities, and the language id is only looked up for a file.
            serverFeature.getValue(serverCapabilities, file, file?.let { descriptor.getLanguageId(it) })
        } else {
            // Null also when the client feature is not announced, so callers cannot tell this from
            // a server that lacks the feature.
            null
        }

    /** Runs [action] with the server in the server's scope, without waiting for it. */
    fun sendRequest(action: suspend (server: SuspendingLanguageServer<T>) -> Unit)

    /** Runs [action] with the server in the server's scope and returns its result. */
    suspend fun <R> sendRequestAsync(action: suspend (server: SuspendingLanguageServer<T>) -> R): R
}
