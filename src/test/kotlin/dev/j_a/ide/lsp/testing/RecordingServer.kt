/*
 * Provides an in-process language server for tests and the descriptor that connects it to the IDE.
 * RecordingServer puts the params of every request and notification it handles, apart from
 * shutdown and exit, in received. Tests take them in arrival order with next, which skips other
 * types. Its answer functions must be set before initialize, because initialize advertises a
 * capability only for those present. RecordingDescriptor joins the server and the IDE's client
 * through two in-memory pipes with lsp4j launchers, and crash closes them and reports a
 * termination. recordingIde builds a TestIde with a.txt opened and served by the given server.
 */
package dev.j_a.ide.lsp.testing

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerWorkspaceFolders
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionOptions
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.RenameOptions
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpOptions
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.Assertions.fail

/**
 * An in-test language server for the `.txt` files of [RecordingDescriptor]: it syncs documents with [syncKind],
 * takes workspace folder changes, answers completion with [completions], offers what [features] adds, and records
 * the parameters of every other request and notification it receives.
 */
open class RecordingServer(
    private val syncKind: TextDocumentSyncKind = TextDocumentSyncKind.Incremental,
    private val features: ServerCapabilities.() -> Unit = {},
) : LanguageServer, TextDocumentService, WorkspaceService {
    // A blocking queue, because messages come in on the launcher's listener thread while tests
    // read on their own thread. It is protected so subclasses can add their own entries.
    protected val received = LinkedBlockingQueue<Any>()

    /** The IDE, as this server calls it. */
    lateinit var client: LanguageClient

    /** The answers to `textDocument/hover` and `textDocument/signatureHelp`: the server offers each that is set when it starts. */
    var hover: ((HoverParams) -> Hover?)? = null
    var signatureHelp: ((SignatureHelpParams) -> SignatureHelp?)? = null
    // Like hover and signatureHelp, each of these is read when initialize runs, so set it before
    // the server starts to have the capability offered.
    var definition: ((DefinitionParams) -> List<Location>)? = null
    var references: ((ReferenceParams) -> List<Location>)? = null
    var rename: ((RenameParams) -> WorkspaceEdit?)? = null
    var linkedEditingRange: ((LinkedEditingRangeParams) -> LinkedEditingRanges?)? = null
    /** With [rename] set, the server also offers `textDocument/prepareRename`. */
    var prepareRename: ((PrepareRenameParams) -> Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?)? = null
    /** What completion answers with. */
    @Volatile
    var completions = CompletionList()

    /** The next received message of type [T]; the ones before it are dropped. */
    inline fun <reified T> next(): T = next(T::class.java)

    // Each poll waits up to 60 seconds and fails the test on timeout. Messages of other types are
    // taken from the queue and lost, so a later next cannot see them.
    fun <T> next(type: Class<T>): T {
        while (true) {
            val message = received.poll(60, TimeUnit.SECONDS) ?: fail("No ${type.simpleName} received")
            if (type.isInstance(message)) return type.cast(message)
        }
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        received += params
        // Built fresh on each initialize, so the answer functions set before a start decide what
        // that start offers.
        val capabilities = ServerCapabilities().apply {
            setTextDocumentSync(syncKind)
            // Offers workspace folders with change notifications, so folder changes reach
            // didChangeWorkspaceFolders.
            workspace = WorkspaceServerCapabilities(WorkspaceFoldersOptions().apply { supported = true; setChangeNotifications(true) })
            // Runs before the checks below, which override what features set only for the answers
            // that are present.
            features()
            if (hover != null) setHoverProvider(true)
            if (signatureHelp != null) signatureHelpProvider = SignatureHelpOptions()
            if (definition != null) setDefinitionProvider(true)
            if (references != null) setReferencesProvider(true)
            // Offers prepareRename as part of rename only when prepareRename is also set.
            if (rename != null) setRenameProvider(RenameOptions(prepareRename != null))
            if (linkedEditingRange != null) setLinkedEditingRangeProvider(true)
            // Set after features, so features cannot change completion: there is no resolve, and .
            // is the trigger character.
            completionProvider = CompletionOptions(false, listOf("."))
        }
        return CompletableFuture.completedFuture(InitializeResult(capabilities))
    }

    // Answers at once and records nothing; subclasses that need to see the call override it.
    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)
    override fun exit() {}
    // One object serves both services, so every message lands in the same queue.
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this

    override fun didOpen(params: DidOpenTextDocumentParams) { received += params }
    override fun didChange(params: DidChangeTextDocumentParams) { received += params }
    override fun didClose(params: DidCloseTextDocumentParams) { received += params }
    override fun didSave(params: DidSaveTextDocumentParams) { received += params }
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) { received += params }
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) { received += params }
    override fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams) { received += params }
    // These methods use !! on their answers, so they rely on being called only when the answer is
    // set, which initialize arranges by offering the capability only then.
    override fun hover(params: HoverParams): CompletableFuture<Hover?> = answer(params, hover!!)
    override fun signatureHelp(params: SignatureHelpParams): CompletableFuture<SignatureHelp?> = answer(params, signatureHelp!!)
    override fun definition(params: DefinitionParams): CompletableFuture<Either<List<Location>, List<LocationLink>>> =
        answer(params) { Either.forLeft(definition!!(it)) }
    override fun references(params: ReferenceParams): CompletableFuture<List<Location>> = answer(params, references!!)
    override fun prepareRename(params: PrepareRenameParams) = answer(params, prepareRename!!)
    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit?> = answer(params, rename!!)
    override fun linkedEditingRange(params: LinkedEditingRangeParams): CompletableFuture<LinkedEditingRanges?> = answer(params, linkedEditingRange!!)

    // Records the params before computing the answer, then returns an already completed future.
    private fun <P : Any, R> answer(params: P, answer: (P) -> R): CompletableFuture<R> {
        received += params
        return CompletableFuture.completedFuture(answer(params))
    }

    override fun didCreateFiles(params: CreateFilesParams) { received += params }
    override fun didDeleteFiles(params: DeleteFilesParams) { received += params }
    override fun didRenameFiles(params: RenameFilesParams) { received += params }

    /** The answer to `workspace/willRenameFiles`; the other will-requests are answered with no edit. */
    var willRenameAnswer: CompletableFuture<WorkspaceEdit> = CompletableFuture.completedFuture(null)

    override fun willCreateFiles(params: CreateFilesParams): CompletableFuture<WorkspaceEdit> = CompletableFuture.completedFuture<WorkspaceEdit>(null).also { received += params }
    override fun willDeleteFiles(params: DeleteFilesParams): CompletableFuture<WorkspaceEdit> = CompletableFuture.completedFuture<WorkspaceEdit>(null).also { received += params }
    // Returns whatever willRenameAnswer holds, so a test can hand in an uncompleted future and
    // hold the rename back until it completes that future.
    override fun willRenameFiles(params: RenameFilesParams): CompletableFuture<WorkspaceEdit> = willRenameAnswer.also { received += params }

    // Reads completions at call time. The field is @Volatile because tests change it from their
    // thread while requests run on the listener thread.
    override fun completion(params: CompletionParams): CompletableFuture<Either<List<CompletionItem>, CompletionList>> =
        answer(params) { Either.forRight(completions) }

    // Runs nothing: it only records the command and answers null.
    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any> {
        received += params
        return CompletableFuture.completedFuture(null)
    }
}

/** Runs [server] in this process, connected to the IDE over pipes; [crash] ends the connection as a dying process would. */
class RecordingDescriptor(support: LanguageServerSupport, val server: RecordingServer = RecordingServer()) :
    LanguageServerDescriptor<LanguageServer>(support) {
    /**
     * When set, replaces the workspace folders; when null, the descriptor's default is used. The
     * value is read anew each time folders are asked for.
     */
    @Volatile
    var folders: List<VirtualFile>? = null
    /**
     * A no-op until createServerLauncher runs. Each new launcher replaces it, so crash hits the
     * latest connection.
     */
    private var onCrash: () -> Unit = {}

    override val workspaceFolders = LanguageServerWorkspaceFolders { project -> folders ?: super.workspaceFolders.findWorkspaceFolders(project) }

    /**
     * The extension check is case-sensitive, so only a lowercase txt matches.
     */
    override fun isSupported(file: VirtualFile): Boolean = file.extension == "txt"

    fun crash() = onCrash()

    override fun createServerLauncher(
        client: LanguageClientAdapter,
        onShutdown: () -> Unit,
        onTermination: (exitCode: Int, errorOutput: String?) -> Unit,
    ): ShutdownAwareLauncher<LanguageServer> {
        // Two pipes, one per direction: toServer carries IDE-to-server messages, and toClient
        // carries replies and server requests.
        val toServer = Pipe.open()
        val toClient = Pipe.open()
        val serverSide = LSPLauncher.createServerLauncher(server, Channels.newInputStream(toServer.source()), Channels.newOutputStream(toClient.sink()))
        // Set before listening starts, so the server can reach the IDE from its first message.
        server.client = serverSide.remoteProxy
        serverSide.startListening()
        // The IDE side reads toClient and writes toServer, mirroring the server side.
        val clientSide = Launcher.createLauncher(client, LanguageServer::class.java, Channels.newInputStream(toClient.source()), Channels.newOutputStream(toServer.sink()))
        // Delegates every Launcher member to the IDE-side launcher and adds shutdown.
        return object : ShutdownAwareLauncher<LanguageServer>, Launcher<LanguageServer> by clientSide {
            override fun shutdown() {
                // Closing all four ends cuts both directions at once; onShutdown then reports the
                // stop.
                listOf(toServer.sink(), toClient.sink(), toServer.source(), toClient.source()).forEach { it.close() }
                onShutdown()
            }
        }.also { launcher -> onCrash = { launcher.shutdown(); onTermination(1, "crashed") } }
    }
}

/** The IDE on a folder holding `a.txt` (`abc def`), open in an editor and served by [server] once it started. */
fun recordingIde(server: RecordingServer): TestIde =
    TestIde(mapOf("a.txt" to "abc def"), TestSupport { listOf(RecordingDescriptor(it, server)) }).also { it.open("a.txt"); it.server() }
