/*
 * Connects a language server to the IDE by answering the server's calls: it applies workspace
 * edits, shows messages and documents, reports work-done progress and forwards diagnostics,
 * refresh requests and partial results to IDE listeners. setupRemoteServer and
 * setupServerConfiguration must run before the server starts calling. applyEdit and
 * publishDiagnostics refuse to work without a configuration, the refresh path asserts that one
 * exists, and partial results read remoteServer. Every refresh handler, and the diagnostics
 * handler, goes through refreshEditorHighlighting, which publishes on the project message bus.
 * Progress values go to a BackgroundTaskProgressManager, and cancellations flow both ways between
 * it and the remote server.
 */
package dev.j_a.ide.lsp.impl.client

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager

import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.impl.languageServer.SuspendingIdeLanguageServerAdapter
import dev.j_a.ide.lsp.impl.workspace.WorkspaceEdits
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp.progress.BackgroundTaskProgressManager
import dev.j_a.ide.lsp.serverCapabilities.DefaultServerCapabilitiesStore
import dev.j_a.ide.lsp4j.RunSafely

import java.util.concurrent.CopyOnWriteArraySet

import javax.swing.Icon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Language client which handles the requests and notifications sent by a language server.
 */
open class DefaultIdeLanguageClient(
    internal val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, CancellationListener {

    /**
     * Filled and emptied only by registerCapability and unregisterCapability, which forward the
     * server's dynamic registrations one by one.
     */
    internal val serverCapabilities: ServerCapabilitiesStore = DefaultServerCapabilitiesStore()
    /**
     * A CopyOnWriteArraySet lets isManaged read the set while other threads add or remove entries,
     * without a lock; the set semantics also let manage report duplicates.
     */
    private val managedUris = CopyOnWriteArraySet<DocumentUri>()
    /**
     * The callback receives the token of a progress that was cancelled on the IDE side and passes
     * that cancellation on to the server; if no remote server has been set up yet, it only logs a
     * warning.
     */
    private val progressManager = BackgroundTaskProgressManager(project) { token ->
        if (!::remoteServer.isInitialized) {
            LOG.warn("progress cancelled before setup was called: $token")
        } else {
            // cancelProgress suspends, so it is launched in the server's own scope rather than
            // blocking the callback.
            remoteServer.serverScope.launch {
                remoteServer.cancelProgress(token)
            }
        }
    }
    /**
     * Must be assigned through setupRemoteServer before any partial results arrive, because
     * handleNotifyProgressPartialResults reads it without checking; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var remoteServer: SuspendingIdeLanguageServerAdapter<*>
    /**
     * Stays null until setupServerConfiguration runs; applyEdit and publishDiagnostics log an
     * error and bail out while it is null.
     */
    private var serverConfiguration: LanguageServerConfiguration<*>? = null

    /**
     * Only logs an error when the feature is missing; callers carry on with the request either
     * way.
     */
    private fun assertClientCapability(feature: ClientFeature) {
        if (feature !in clientCapabilities) LOG.error("The server does not support $feature")
    }

    internal fun setupRemoteServer(remoteServer: SuspendingIdeLanguageServerAdapter<*>) {
        this.remoteServer = remoteServer
    }

    internal fun setupServerConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.serverConfiguration = configuration
    }

    /**
     * Only the progress manager is shut down here; managed URIs and the capability store are left
     * unchanged.
     */
    internal fun shutdown() {
        RunSafely { progressManager.shutdown() }
    }

    override fun isManaged(uri: DocumentUri): Boolean = uri in managedUris

    /**
     * Returns false when the file's DocumentUri is already in the set, so managing a file twice is
     * reported to the caller.
     */
    override fun manage(file: VirtualFile): Boolean = managedUris.add(DocumentUri.of(file))

    /**
     * Returns false and logs an error when the URI was never managed or was already removed.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri)
        if (!removed) {
            LOG.error("Attempt to unregister unmanaged DocumentUri $uri")
        }
        return removed
    }

    /**
     * Runs when a request sent to the server was cancelled, and closes the IDE progress that
     * belongs to the same token.
     */
    override fun requestCancelled(progressToken: Either<String, Int>) {
        LOG.debug("Cancelling UI progress after request to the server was cancelled, $progressToken")
        progressManager.cancel(progressToken)
    }

    override suspend fun registerCapability(params: RegistrationParams) {
        params.registrations.forEach { serverCapabilities.register(it) }
    }


    override suspend fun unregisterCapability(params: UnregistrationParams) {
        params.unregisterations.forEach { serverCapabilities.unregister(it) }
    }

    /**
     * The whole workspace edit runs as one write command, titled by the server's label or a bundle
     * fallback. Positions are converted with the configuration's position encoding. The documents
     * are then committed so the PSI matches the new text. If applying the edit throws, the
     * exception propagates and no response is built.
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        // The return inside run is a non-local return, so it exits applyEdit and reports failure
        // without touching any document.
        if (serverConfiguration == null) run {
            LOG.error("applyEdit called before serverConfiguration was initialized")
            return ApplyWorkspaceEditResponse(false)
        }

        writeCommandAction(
            project,
            params.label ?: LanguageServerMessageBundle.i18n("ideClient.applyEdit.commandName")
        ) {
            WorkspaceEdits.applyInsideWriteAction(serverConfiguration!!.positionEncoding, params.edit)
        }
        // Committing documents has to happen on the EDT, so the call switches dispatchers after
        // the write command ends.
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(obj: Any) {
        // Telemetry events are ignored.
    }

    override suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        if (serverConfiguration == null) {
            LOG.error("publishDiagnostics called before serverConfiguration was initialized")
            return
        }
        // syncPublisher delivers each call to every subscriber before returning, so all listeners
        // get receivedPushDiagnostics before any of them gets afterReceivedPushDiagnostics.
        val diagPublisher = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        diagPublisher.receivedPushDiagnostics(
            serverConfiguration!!,
            diagnostics
        )

        diagPublisher.afterReceivedPushDiagnostics(
            serverConfiguration!!,
            diagnostics
        )

        // The refresh is limited to the one document that the diagnostics were published for.
        refreshEditorHighlighting(
            LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(diagnostics.uri)
        )

    }

    /**
     * The message is always written to the server's debug log, even when the window customization
     * chooses to suppress the dialog.
     */
    override suspend fun showMessage(messageParams: MessageParams) {
        descriptor.serverSupport.logger.debug("Server message (${messageParams.type}): ${messageParams.message}")
        val windowUiSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val displayType = windowUiSupport.getMessageType(messageParams)
        if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return

        // Falls back to a generic bundle title when the server reported no name.
        val serverName = serverConfiguration?.serverInfo?.name ?: LanguageServerMessageBundle.i18n("server.showMessage.title")
        withContext(Dispatchers.EDT) {
            windowUiSupport.showMessage(project, messageParams, displayType, serverName)
        }
    }


    override suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem? {
        // In unit test mode no dialog opens and the answer is null, just as if no action had been
        // chosen.
        if (ApplicationManager.getApplication().isUnitTestMode) return null
        val serverName = serverConfiguration?.serverInfo?.name ?: LanguageServerMessageBundle.i18n("server.showMessage.title")
        return withContext(Dispatchers.EDT) {
            val actions = requestParams.actions.orEmpty()
            // showDialog returns the index of the pressed button, or -1 when the dialog is closed.
            // With actions [Yes, No], pressing No gives 1 and returns the No item; closing gives
            // -1 and getOrNull turns that into null.
            val selectedIndex = Messages.showDialog(
                project,
                requestParams.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                getMessageIcon(requestParams.type)
            )
            actions.getOrNull(selectedIndex)
        }
    }

    /**
     * Reports false when the URI cannot be resolved to a virtual file; a null takeFocus is treated
     * as false.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
                ?: return@withContext ShowDocumentResult(false)
            FileEditorManager.getInstance(project).openFile(file, params.takeFocus == true)
            ShowDocumentResult(true)
        }
    }

    override suspend fun logMessage(message: MessageParams) {
        // Log messages of the server are ignored.
    }

    /**
     * The folders are derived from the project model, so the lookup runs inside a read action.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> =
        readAction { descriptor.workspaceFolders.findWorkspaceFolders(project).map { it.asWorkspaceFolder() } }


    override suspend fun configuration(configurationParams: ConfigurationParams): List<Any> {
        val configFetcher = descriptor.clientConfiguration
        // One value is returned per requested item, in the same order as the request.
        return configurationParams.items.map(configFetcher::getConfigurationValue)
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        assertClientCapability(ClientFeatures.Window.workDoneProgressCreate)
        progressManager.create(params.token)
    }

    /**
     * A Left value carries work-done progress for the progress manager, and a Right value carries
     * a chunk of partial results. Either way a null token makes requireNotNull throw
     * IllegalArgumentException. A null cancellable flag counts as not cancellable.
     */
    override fun notifyProgress(params: ProgressParams) {
        val value = params.value
        when {
            value.isLeft -> {
                assertClientCapability(ClientFeatures.Window.workDoneProgressCreate)
                val token = requireNotNull(params.token)
                when (val notification: WorkDoneProgressNotification = value.left) {
                    is WorkDoneProgressBegin -> progressManager.begin(
                        token, notification.title, notification.message, notification.cancellable == true, notification.percentage
                    )
                    is WorkDoneProgressReport -> progressManager.update(
                        token, notification.message, notification.cancellable == true, notification.percentage
                    )
                    is WorkDoneProgressEnd -> progressManager.end(token, notification.message)
                }
            }

            value.isRight -> {
                val token = requireNotNull(params.token)
                handleNotifyProgressPartialResults(token, value.right)
            }
        }
    }

    override fun logTrace(params: LogTraceParams) {
        // Trace messages of the server are ignored.
    }

    override suspend fun refreshSemanticTokens() {
        refreshEditorHighlighting(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        refreshEditorHighlighting(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        // The hints the server gave before are out of date; they are cached under the ids of the inlay providers.
        serverConfiguration?.let { LanguageServerCacheManager.invalidate(it, "lsp.inlay.") }
        refreshEditorHighlighting(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlineValues() {
        refreshEditorHighlighting(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshDiagnostics() {
        refreshEditorHighlighting(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * A null documentUri marks a refresh that is not tied to a single document. The assert only
     * fires when assertions are enabled; without them, a missing configuration fails with a
     * NullPointerException at the !! instead.
     */
    internal fun refreshEditorHighlighting(reason: LanguageServerRefreshListener.EditorRefreshReason, documentUri: DocumentUri? = null) {
        assert(serverConfiguration != null)
        val refreshPublisher = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        // Listeners are notified first about the refresh and then again after all of them received it.
        refreshPublisher.refreshRequested(
            serverConfiguration!!,
            reason,
            documentUri
        )

        refreshPublisher.afterRefreshRequested(
            serverConfiguration!!,
            reason,
            documentUri
        )
    }

    /**
     * Looks up the subscriber that remoteServer registered for the token. If none is found, the
     * chunk is dropped. A null value or an empty JsonArray closes the subscription, and anything
     * else is sent to it. Both actions are launched in the subscription's scope, so this
     * notification handler does not wait for them.
     */
    private fun handleNotifyProgressPartialResults(
        partialResponseToken: Either<String, Int>,
        value: Any?
    ) {
        val subscription = remoteServer.partialResultsSubscriptions[partialResponseToken] ?: let {
            if (LOG.isDebugEnabled) {
                LOG.debug(
                    "Ignoring partial results, because no subscriber registered for token $partialResponseToken"
                )
            }
            return
        }
        if (value == null || (value is JsonArray && value.isEmpty)) {
            // A null or empty chunk ends the stream of partial results.
            LOG.debug("Closing partial results channel because empty chunk was received for $partialResponseToken")

            subscription.scope.launch {
                ClosePartialResults(subscription)(this)
            }
            return
        }
        // Only checked when assertions are enabled; otherwise a value that is not an array is
        // still sent on.
        assert(value is JsonArray)

        subscription.scope.launch {
            SendPartialResults(subscription, value)(this)
        }
    }


    companion object {
        private val LOG = Logger.getInstance("#dev.j_a.lsp.client")

        /**
         * Used for the dialog icon in showMessageRequest; every type other than Error and Warning,
         * Log included, gets the information icon.
         */
        @JvmStatic
        internal fun getMessageIcon(type: MessageType): Icon =
            when (type) {
                MessageType.Error -> Messages.getErrorIcon()
                MessageType.Warning -> Messages.getWarningIcon()
                else -> Messages.getInformationIcon()
            }
    }
}
