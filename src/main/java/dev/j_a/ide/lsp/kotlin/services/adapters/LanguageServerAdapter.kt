/*
 * Wraps an lsp4j LanguageServer proxy so that each of its requests and notifications becomes a
 * suspend call. It also builds suspending wrappers for the proxy's text-document and workspace
 * services, which share this adapter's cancellation listener and dispatcher. Requests go through
 * the inherited get and notifications through the inherited notify. exit is the one call that goes
 * straight to the proxy.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingServiceAdapter
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Adapts the lsp4j server proxy [delegate] to [SuspendingLanguageServer]. Calls are sent on
 * [dispatcher]; a cancelled request is cancelled at the server and its work-done token is passed to
 * [cancellationListener].
 */
open class LanguageServerAdapter<T : LanguageServer>(
    delegate: T,
    override val serverScope: CoroutineScope,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : SuspendingServiceAdapter<T>(delegate, cancellationListener, dispatcher), SuspendingLanguageServer<T> {
    /**
     * Built once during construction from the delegate's service, so every caller shares a single
     * wrapper.
     */
    override val textDocumentService =
        SuspendingTextDocumentService(delegate.textDocumentService, cancellationListener, dispatcher)

    override val workspaceService = SuspendingWorkspaceService(delegate.workspaceService, cancellationListener, dispatcher)

    override suspend fun initialize(params: InitializeParams): InitializeResult =
        get(params) { delegate.initialize(params) }

    override suspend fun initialized(params: InitializedParams) = notify { delegate.initialized(params) }

    /**
     * shutdown takes no params, so get receives null as its first argument.
     */
    override suspend fun shutdown(): Any? = get(null) { delegate.shutdown() }

    /**
     * This call is neither suspending nor routed through notify, so it runs on the caller's
     * thread.
     */
    override fun exit() = delegate.exit()

    override suspend fun cancelProgress(params: WorkDoneProgressCancelParams) = notify { delegate.cancelProgress(params) }

    /**
     * For callers that hold only a token: it wraps the token in params and sends the same
     * notification as the overload above.
     */
    override suspend fun cancelProgress(token: Either<String, Int>) = cancelProgress(WorkDoneProgressCancelParams(token))
}
