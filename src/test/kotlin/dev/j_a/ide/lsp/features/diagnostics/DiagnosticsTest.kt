/*
 * Checks how language-server diagnostics become IntelliJ annotations: pushed by the server, pulled
 * per document, and pulled for the whole workspace. The tests cover how severity, range and tags
 * are mapped, where quick fixes come from, how an unchanged pull report is handled, and when
 * diagnostics are asked for again. TypeScript and CSS servers cover the real cases.
 * RecordingServer subclasses shape the rest, either by publishing through server.client or by
 * answering diagnostic requests. describe() turns each annotation into one line, so whole lists
 * can be compared.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.annotation.Annotation
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.await
import dev.j_a.ide.lsp.testing.recordingIde
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RelatedFullDocumentDiagnosticReport
import org.eclipse.lsp4j.RelatedUnchangedDocumentDiagnosticReport
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.WorkspaceDocumentDiagnosticReport
import org.eclipse.lsp4j.WorkspaceFullDocumentDiagnosticReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiagnosticsTest {
    @Test
    fun `J7 the problems a server pushes are annotated with its quick fixes`() =
        TestIde(mapOf("a.ts" to "export const value: number = \"s\";\nfunction unused() {}\n")).use { ide ->
            ide.open("a.ts")
            ide.server()
            assertEquals(
                listOf(
                    "ERROR (13,18) Type 'string' is not assignable to type 'number'. null []",
                    "INFORMATION (43,49) 'unused' is declared but its value is never read. LIKE_UNUSED_SYMBOL [Remove unused declaration for: 'unused']",
                ),
                await { ide.highlights("a.ts").filter { it.message != null }.map(::describe).takeIf { it.size == 2 } },
            )
        }

    @Test
    fun `J7 the problems of a server that is asked for them are annotated`() = TestIde(mapOf("a.css" to "a {\n  colr: red;\n}\n")).use { ide ->
        ide.open("a.css")
        // Waits until TextSync manages the CSS document, so the server has the text before
        // highlights are read.
        await { true.takeIf { TextSync.isManaged(ide.server(), DocumentUri.of(ide.file("a.css"))) } }
        // Only severity, range and message are compared, because the text from " null" on is cut
        // off.
        assertEquals(listOf("WARNING (6,10) Unknown property: 'colr'"), ide.highlights("a.css").map { describe(it).substringBefore(" null") })
    }

    @Test
    fun `severity, range and tags of a diagnostic make its annotation`() {
        val server = RecordingServer()
        recordingIde(server).use { ide ->
            fun diagnostic(severity: DiagnosticSeverity?, from: Int, to: Int, vararg tags: DiagnosticTag) =
                Diagnostic(Range(Position(0, from), Position(0, to)), "$severity").apply { this.severity = severity; this.tags = tags.toList() }
            val diagnostics = listOf(
                diagnostic(DiagnosticSeverity.Error, 0, 3), diagnostic(DiagnosticSeverity.Warning, 4, 4), diagnostic(null, 5, 6),
                diagnostic(DiagnosticSeverity.Information, 0, 1, DiagnosticTag.Unnecessary), diagnostic(DiagnosticSeverity.Hint, 0, 1, DiagnosticTag.Deprecated),
            )
            // Publishes to the URI taken from the didOpen notification, so the diagnostics reach
            // the open a.txt.
            server.client.publishDiagnostics(PublishDiagnosticsParams(server.next<DidOpenTextDocumentParams>().textDocument.uri, diagnostics))
            assertEquals(
                listOf(
                    "ERROR (0,3) Error null []", "WARNING (4,7) Warning null []", "ERROR (5,6) null null []",
                    "WEAK_WARNING (0,1) Information LIKE_UNUSED_SYMBOL []", "INFORMATION (0,1) Hint LIKE_DEPRECATED []",
                ),
                await { ide.highlights("a.txt").map(::describe).takeIf { it.size == diagnostics.size } },
            )
        }
    }

    @Test
    fun `a pull report that says unchanged keeps the problems of the previous one`() {
        // A pull request without a previous result id gets a full report with id "1" and the
        // message "old". Any later request gets an unchanged report.
        val server = object : RecordingServer(features = { diagnosticProvider = DiagnosticRegistrationOptions() }) {
            override fun diagnostic(params: DocumentDiagnosticParams): CompletableFuture<DocumentDiagnosticReport> {
                received += params
                val full = RelatedFullDocumentDiagnosticReport(listOf(Diagnostic(Range(Position(0, 0), Position(0, 1)), "old"))).apply { resultId = "1" }
                return completedFuture(
                    if (params.previousResultId == null) DocumentDiagnosticReport(full) else DocumentDiagnosticReport(RelatedUnchangedDocumentDiagnosticReport("2"))
                )
            }
        }
        recordingIde(server).use { ide ->
            assertEquals(listOf("old"), ide.highlights("a.txt").map { it.message })
            // The edit leads to a second pull that carries the previous result id.
            ide.type(ide.open("a.txt"), 0, "x")
            // The unchanged report keeps the "old" problem from the first full report.
            assertEquals(listOf("old"), ide.highlights("a.txt").map { it.message })
            // The first request carries no id and the second carries "1", the id of the full
            // report.
            assertEquals(listOf(null, "1"), List(2) { server.next<DocumentDiagnosticParams>().previousResultId })
        }
    }

    @Test
    fun `J7 workspace diagnostics are asked for again once the document changed or the server asks for a refresh`() {
        // The second flag asks for workspace diagnostics, and this server answers those with the
        // document's current version.
        val server = object : RecordingServer(features = { diagnosticProvider = DiagnosticRegistrationOptions(false, true) }) {
            // Written by the notification handlers and read by the workspace request and the test,
            // so @Volatile makes each write visible across threads.
            @Volatile
            var document: VersionedTextDocumentIdentifier? = null

            @Volatile
            var note = "at"

            override fun didOpen(params: DidOpenTextDocumentParams) {
                document = VersionedTextDocumentIdentifier(params.textDocument.uri, params.textDocument.version)
            }

            override fun didChange(params: DidChangeTextDocumentParams) {
                document = params.textDocument
                // Recorded so the test can read the version the change produced.
                received += params
            }

            // Document pulls come back empty, so every shown problem comes from the workspace
            // report.
            override fun diagnostic(params: DocumentDiagnosticParams): CompletableFuture<DocumentDiagnosticReport> =
                completedFuture(DocumentDiagnosticReport(RelatedFullDocumentDiagnosticReport(emptyList())))

            override fun diagnostic(params: WorkspaceDiagnosticParams): CompletableFuture<WorkspaceDiagnosticReport> {
                // Before didOpen, document is null and the report is empty; after it, the one
                // problem reads the note and the latest version.
                val reports = listOfNotNull(document).map {
                    val items = listOf(Diagnostic(Range(Position(0, 0), Position(0, 1)), "$note ${it.version}"))
                    WorkspaceDocumentDiagnosticReport(WorkspaceFullDocumentDiagnosticReport(items, it.uri, it.version))
                }
                return completedFuture(WorkspaceDiagnosticReport(reports))
            }
        }
        recordingIde(server).use { ide ->
            val first = await { ide.highlights("a.txt").map { it.message }.takeIf { it.isNotEmpty() } }
            assertEquals(listOf("at ${server.document?.version}"), first)
            ide.type(ide.open("a.txt"), 0, "x")
            // The version of the change is the one the new workspace report must carry.
            val version = server.next<DidChangeTextDocumentParams>().textDocument.version
            assertEquals(listOf("at $version"), ide.highlights("a.txt").map { it.message })
            // the refresh restarts the highlighting itself
            server.note = "refreshed at"
            // The server asks the client to refresh, and get() waits for the client's reply.
            server.client.refreshDiagnostics().get()
            // The refresh restarts highlighting, so the daemon's file highlights are polled until
            // the message from before the refresh is gone.
            val shown = await { DaemonCodeAnalyzer.getInstance(ide.project).getFileHighlights(ide.file("a.txt")).takeIf { it.first().message != "at $version" } }
            assertEquals(listOf("refreshed at $version"), shown.map { it.message })
        }
    }
}

/** `SEVERITY (start,end) message highlightType [quick fixes]` of an annotation. */
private fun describe(annotation: Annotation) =
    "${annotation.severity} ${annotation.range} ${annotation.message} ${annotation.highlightType} ${annotation.quickFixes.map { it.getText() }}"
