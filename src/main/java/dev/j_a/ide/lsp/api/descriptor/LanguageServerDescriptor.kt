package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One language server of a [LanguageServerSupport]: which files it handles, how it is launched and how the
 * IDE talks to it. The manager runs at most one server per descriptor, so equal descriptors stand for the
 * same server.
 */
abstract class LanguageServerDescriptor<S : LanguageServer>(val serverSupport: LanguageServerSupport) {
    /**
     * Created once per descriptor. A subclass tailors single features by returning its own
     * ClientCustomization subclass, which overrides only the parts it changes.
     */
    open val clientCustomization: ClientCustomization = ClientCustomization()

    /** Answers `workspace/configuration`; by default no item has a value. */
    open val clientConfiguration: LanguageServerClientConfiguration = LanguageServerClientConfiguration { JsonNull.INSTANCE }

    /** The workspace folders of the server; by default the project's base directory. */
    open val workspaceFolders: LanguageServerWorkspaceFolders = LanguageServerWorkspaceFolders { project ->
        listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) })
    }

    /** Whether the server handles [file]; only such files are synchronized with it. */
    abstract fun isSupported(file: VirtualFile): Boolean

    /** The LSP language id of [file]; by default derived from its extension. */
    open fun getLanguageId(file: VirtualFile): String {
        // Files without an extension are sent as plaintext. The extension is lowercased first, so
        // `Foo.TS` maps the same as `foo.ts`.
        val extension = file.extension?.lowercase() ?: return "plaintext"
        // Extensions not in the map are sent as they are. For example, `tsx` becomes
        // `typescriptreact`, while `rs` stays `rs`.
        return LANGUAGE_IDS[extension] ?: extension
    }

    /** Called before each launch of the server. */
    open fun prepareForLaunch() {}

    /** Adjusts the client capabilities sent to the server. */
    open fun customize(capabilities: ClientCapabilities) {}

    /** Adjusts the initialize parameters sent to the server. */
    open fun customize(params: InitializeParams) {}

    /** Whether [request] carries a work-done token, so the server can report its progress. */
    open fun isWorkDoneProgressEnabled(request: ServerRequest<*>): Boolean = true

    /** The lsp4j client of one server run, passing the server's calls to the client [clientFactory] creates. */
    open fun createLanguageClient(
        capabilities: ClientCapabilities,
        serverScope: CoroutineScope,
        dispatcher: CoroutineDispatcher,
        clientFactory: () -> IdeLanguageClient,
    ): LanguageClientAdapter = LanguageClientAdapter(clientFactory(), serverScope, dispatcher)

    /**
     * Launches the server connected to [client]. The launcher calls [onShutdown] when it shuts down and
     * [onTermination] when the server ends unexpectedly.
     */
    abstract fun createServerLauncher(
        client: LanguageClientAdapter,
        onShutdown: () -> Unit,
        onTermination: (exitCode: Int, errorOutput: String?) -> Unit,
    ): ShutdownAwareLauncher<S>

    /**
     * The keys are lower case to match the lowercased extension in getLanguageId. Only that
     * default implementation reads this map.
     */
    private companion object {
        /** Extensions whose language id differs from the extension. */
        val LANGUAGE_IDS = mapOf(
            "ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript", "jsx" to "javascriptreact",
            "h" to "c", "cc" to "cpp", "cxx" to "cpp", "hpp" to "cpp",
        )
    }
}

/** The values of `workspace/configuration` requests. */
fun interface LanguageServerClientConfiguration {
    /**
     * The value must not be null. The default descriptor returns JsonNull for every item, so each
     * item is answered with JSON null.
     */
    fun getConfigurationValue(item: ConfigurationItem): Any
}

/** The folders a server sees as its workspace. */
fun interface LanguageServerWorkspaceFolders {
    /**
     * The collection may be empty. With the default, it is empty when the project has no base path
     * or when that directory is not found in the local file system.
     */
    fun findWorkspaceFolders(project: Project): Collection<VirtualFile>
}

/** Runs [block], failing with a timeout after the time allowed for [request]. */
suspend fun <R> LanguageServerDescriptor<*>.withRequestTimeout(request: ServerRequest<*>, block: suspend () -> R): R =
    withTimeout(request.timeout) { block() }
