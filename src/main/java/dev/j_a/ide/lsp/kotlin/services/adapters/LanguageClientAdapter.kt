/*
 * Bridges lsp4j's thread-based client interface to suspend handlers. Each server request becomes a
 * CompletableFuture backed by a coroutine in scope, and each notification becomes a launched
 * coroutine, both on a single-slot view of the dispatcher. Telemetry, progress and trace calls
 * skip this and run on lsp4j's calling thread.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.api.IdeLanguageClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * The lsp4j client of a connection: each call of the server runs the suspend method of [delegate] in
 * [scope]. Calls start in the order they arrive, one at a time on [dispatcher]; requests are answered when
 * their method returns and are cancelled with the server's cancellation or the scope.
 */
class LanguageClientAdapter(
    val delegate: IdeLanguageClient,
    private val scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
) : LanguageClient {
    /**
     * At most one of these coroutines executes at a time, but a handler that suspends frees the
     * slot. So the next call can start before an earlier one has finished.
     */
    private val serial = dispatcher.limitedParallelism(1)

    /**
     * The future completes with the handler's result or its exception. Cancelling the future, as
     * lsp4j does on the server's cancellation, cancels the coroutine; cancelling scope cancels the
     * coroutine and fails the future.
     */
    private fun <R> request(action: suspend () -> R): CompletableFuture<R> = scope.future(serial) { action() }

    /**
     * Nothing is handed back to lsp4j, so a failing handler is not reported to the server.
     */
    private fun notification(action: suspend () -> Unit) {
        scope.launch(serial) { action() }
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { delegate.applyEdit(params) }

    /**
     * Handlers with no result return null, so the server receives a null result only once the
     * handler has finished.
     */
    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> =
        request { delegate.registerCapability(params); null }

    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void?> =
        request { delegate.unregisterCapability(params); null }

    /**
     * Called directly on lsp4j's thread, outside serial, like notifyProgress and logTrace below.
     * These three may therefore run before or alongside launched calls that arrived earlier.
     */
    override fun telemetryEvent(obj: Any) = delegate.telemetryEvent(obj)

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = notification { delegate.publishDiagnostics(diagnostics) }

    override fun showMessage(messageParams: MessageParams) = notification { delegate.showMessage(messageParams) }

    override fun showMessageRequest(requestParams: ShowMessageRequestParams) = request { delegate.showMessageRequest(requestParams) }

    override fun showDocument(params: ShowDocumentParams) = request { delegate.showDocument(params) }

    override fun logMessage(message: MessageParams) = notification { delegate.logMessage(message) }

    override fun workspaceFolders() = request { delegate.workspaceFolders() }

    override fun configuration(configurationParams: ConfigurationParams) = request { delegate.configuration(configurationParams) }

    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void?> =
        request { delegate.createProgress(params); null }

    override fun notifyProgress(params: ProgressParams) = delegate.notifyProgress(params)

    override fun logTrace(params: LogTraceParams) = delegate.logTrace(params)

    override fun refreshSemanticTokens(): CompletableFuture<Void?> = request { delegate.refreshSemanticTokens(); null }

    override fun refreshCodeLenses(): CompletableFuture<Void?> = request { delegate.refreshCodeLenses(); null }

    override fun refreshInlayHints(): CompletableFuture<Void?> = request { delegate.refreshInlayHints(); null }

    override fun refreshInlineValues(): CompletableFuture<Void?> = request { delegate.refreshInlineValues(); null }

    override fun refreshDiagnostics(): CompletableFuture<Void?> = request { delegate.refreshDiagnostics(); null }
}
