/*
 * Maps each workspace method of an lsp4j WorkspaceService onto a suspend function in the same way
 * as SuspendingTextDocumentService: notifications through notify, and requests through get with
 * its cancellation and work-done token reporting. The did-file notifications follow file
 * operations that have already happened. The will-file requests come before an operation and may
 * return edits to apply first.
 */
package dev.j_a.ide.lsp.kotlin.services

import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import kotlinx.coroutines.CoroutineDispatcher
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * The `workspace/` requests and notifications of a language server as suspend functions.
 */
class SuspendingWorkspaceService(
    delegate: WorkspaceService,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : SuspendingServiceAdapter<WorkspaceService>(delegate, cancellationListener, dispatcher) {
    suspend fun didCreateFiles(params: CreateFilesParams) = notify { delegate.didCreateFiles(params) }
    suspend fun didDeleteFiles(params: DeleteFilesParams) = notify { delegate.didDeleteFiles(params) }
    suspend fun didRenameFiles(params: RenameFilesParams) = notify { delegate.didRenameFiles(params) }
    suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = notify { delegate.didChangeWatchedFiles(params) }
    suspend fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams) =
        notify { delegate.didChangeWorkspaceFolders(params) }

    /**
     * A null edit means nothing needs applying before the files are created; the same holds for
     * the delete and rename requests below.
     */
    suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit? = get(params) { delegate.willCreateFiles(params) }

    suspend fun willDeleteFiles(params: DeleteFilesParams): WorkspaceEdit? = get(params) { delegate.willDeleteFiles(params) }

    suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit? = get(params) { delegate.willRenameFiles(params) }

    /**
     * The result has whatever shape the server gives for that command, so callers must check its
     * type before use.
     */
    suspend fun executeCommand(params: ExecuteCommandParams): Any? = get(params) { delegate.executeCommand(params) }

    /**
     * The left side is flat SymbolInformation; the right side holds WorkspaceSymbols, whose
     * location may lack a range until resolveWorkspaceSymbol fills it in.
     */
    suspend fun symbol(params: WorkspaceSymbolParams): Either<List<SymbolInformation>, List<WorkspaceSymbol>>? =
        get(params) { delegate.symbol(params) }

    suspend fun resolveWorkspaceSymbol(params: WorkspaceSymbol): WorkspaceSymbol? =
        get(params) { delegate.resolveWorkspaceSymbol(params) }

    suspend fun diagnostic(params: WorkspaceDiagnosticParams): WorkspaceDiagnosticReport =
        get(params) { delegate.diagnostic(params) }
}
