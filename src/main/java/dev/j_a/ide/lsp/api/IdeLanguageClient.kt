package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

/**
 * The IDE side of one server connection: it serves the server's requests and notifications and keeps track
 * of the documents opened on the server.
 */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    /**
     * Whether the document at [uri] is open on the server, as tracked by manage and unmanage.
     */
    fun isManaged(uri: DocumentUri): Boolean

    /** Marks [file] as opened on the server; false when it already was. */
    fun manage(file: VirtualFile): Boolean

    /** Marks [uri] as closed on the server; false when it was not open. */
    fun unmanage(uri: DocumentUri): Boolean

    suspend fun registerCapability(params: RegistrationParams)

    suspend fun unregisterCapability(params: UnregistrationParams)

    /**
     * Answers the server's workspace/applyEdit request; the response tells the server whether the
     * edit was applied.
     */
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse

    /**
     * Receives the server's telemetry event; [obj] is whatever the server sent.
     */
    fun telemetryEvent(obj: Any)

    suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams)

    suspend fun showMessage(messageParams: MessageParams)

    /**
     * Null when the user picked no action.
     */
    suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem?

    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult

    suspend fun logMessage(message: MessageParams)

    suspend fun workspaceFolders(): List<WorkspaceFolder>

    /**
     * The result holds one entry per requested item, in the order of the items.
     */
    suspend fun configuration(configurationParams: ConfigurationParams): List<Any>

    suspend fun createProgress(params: WorkDoneProgressCreateParams)

    fun notifyProgress(params: ProgressParams)

    fun logTrace(params: LogTraceParams)

    /**
     * These refresh methods answer the server's requests to refresh what it showed for the named
     * feature.
     */
    suspend fun refreshSemanticTokens()

    suspend fun refreshCodeLenses()

    suspend fun refreshInlayHints()

    suspend fun refreshInlineValues()

    suspend fun refreshDiagnostics()
}
