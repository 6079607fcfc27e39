/*
 * Wraps a `workspace/diagnostic` pull as a suspend function value. The class holds the previous
 * result ids, and invoking it with a server calls the private extension, which sends them through
 * the workspace service.
 */
package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.services.LanguageServer

/**
 * An empty list refers the server to no earlier reports.
 */
private suspend fun SuspendingLanguageServer<out LanguageServer>.workspaceDiagnostics(
    previousResultIds: List<PreviousResultId>,
): WorkspaceDiagnosticReport =
    workspaceService.diagnostic(WorkspaceDiagnosticParams(previousResultIds))

/** Sends `workspace/diagnostic` with the result ids known from earlier reports. */
internal class WorkspaceDiagnosticsRequest(
    private val previousResultIds: List<PreviousResultId>,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> WorkspaceDiagnosticReport {
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceDiagnosticReport =
        server.workspaceDiagnostics(previousResultIds)
}
