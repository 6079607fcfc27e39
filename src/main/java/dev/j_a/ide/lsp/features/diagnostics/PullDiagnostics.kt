/*
 * Wraps a `textDocument/diagnostic` pull as a suspend function value. The class captures the
 * document identifier and any cached result, and invoking it with a server runs the private
 * extension, which sends the request through the server's text document service.
 */
package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

private suspend fun SuspendingLanguageServer<out LanguageServer>.pullDiagnostics(
    identifier: VersionedTextDocumentIdentifier,
    previousPullDiagnostics: CachedTextDocumentDiagnostics?,
): DocumentDiagnosticReport =
    textDocumentService.diagnostic(
        DocumentDiagnosticParams(identifier).apply {
            // A null cache leaves previousResultId null, so the server cannot answer that the
            // earlier report is unchanged.
            previousResultId = previousPullDiagnostics?.resultId
        },
    )

/** Sends `textDocument/diagnostic` for [documentId], with the result id of [cached] where there is one. */
internal class PullDiagnosticsRequest(
    private val documentId: VersionedTextDocumentIdentifier,
    private val cached: CachedTextDocumentDiagnostics?,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> DocumentDiagnosticReport {
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): DocumentDiagnosticReport =
        server.pullDiagnostics(documentId, cached)
}
