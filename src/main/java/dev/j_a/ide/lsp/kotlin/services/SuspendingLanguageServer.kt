package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A language server [delegate] seen through suspend functions. Requests suspend until the server
 * answers; cancelling the caller cancels the request.
 */
interface SuspendingLanguageServer<T : LanguageServer> {
    /**
     * The lsp4j server that the suspend functions forward to.
     */
    val delegate: T

    /**
     * The scope of the server's lifetime; it is cancelled when the server stops.
     */
    val serverScope: CoroutineScope

    val textDocumentService: SuspendingTextDocumentService

    val workspaceService: SuspendingWorkspaceService

    /**
     * By LSP, initialize must complete before initialized or any other request is sent.
     */
    suspend fun initialize(params: InitializeParams): InitializeResult

    suspend fun initialized(params: InitializedParams)

    /**
     * By LSP, exit is sent only after shutdown has answered; a server that receives exit earlier
     * may end with an error code.
     */
    suspend fun shutdown(): Any?

    /**
     * Sends the exit notification without waiting.
     */
    fun exit()

    suspend fun cancelProgress(params: WorkDoneProgressCancelParams)

    suspend fun cancelProgress(token: Either<String, Int>)
}
