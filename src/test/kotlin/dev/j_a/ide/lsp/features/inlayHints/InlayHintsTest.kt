/*
 * Checks inlay hints from servers. TypeScript's hints are shown under a provider matching their
 * kind, switching one kind off in the settings removes those hints, and clicking one navigates.
 * `HintServer` serves a fixed, replaceable list and resolves hints on demand. It is used to check
 * the label-part click path and a refresh pushed by the server. `hints` keeps the inline inlays
 * and `shown` renders each as "line:column source text".
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.settings.InlaySettingsProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.google.gson.JsonPrimitive
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import dev.j_a.ide.lsp.testing.await
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintKind
import org.eclipse.lsp4j.InlayHintLabelPart
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.InlayHintRegistrationOptions
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InlayHintsTest {
    /**
     * Block inlays are left out; only hints inside lines are kept.
     */
    private fun TestIde.hints(editor: Editor) = inlays(editor).filter { !it.isBlock }

    /**
     * The position is 1-based, so an inlay at offset 0 reads "1:1".
     */
    private fun TestIde.shown(editor: Editor) = hints(editor).map { "${editor.offsetToLogicalPosition(it.offset).let { p -> "${p.line + 1}:${p.column + 1}" }} ${it.source} ${it.text}" }

    @Test
    fun `J28 the server's hints go to the provider of their kind, which the settings switch off, and a click navigates`() =
        TestIde(mapOf("a.ts" to "function scale(size: number, by: number) { return size * by; }\nconst big = scale(2, 3);\nenum E { A = 2, B }\n")).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            // Type hints follow the return type and `big`, parameter hints precede the two
            // arguments, and the enum's implicit value `= 3` falls under the "Other hints"
            // provider.
            val hints = listOf(
                "1:41 Type hints : number", "2:10 Type hints : number", "2:19 Parameter hints size:", "2:22 Parameter hints by:", "3:18 Other hints = 3",
            )
            // Hints arrive asynchronously, so this waits until all five are shown.
            assertEquals(hints, await { ide.shown(editor).takeIf { it.size == hints.size } })

            ide.hints(editor)[2].click(0)
            assertEquals(listOf(0, 15), FileEditorManager.getInstance(ide.project).selectedTextEditor!!.caretModel.offset.let { listOf(editor.document.getLineNumber(it), it) })

            // The single inlay settings provider; its models are asked for under the plain text
            // language.
            val settings = ExtensionPointName<InlaySettingsProvider>("com.intellij.config.inlaySettingsProvider").extensionList.single()
            // Turns the parameter provider off and applies the change.
            settings.createModels(ide.project, PlainTextLanguage.INSTANCE).single { it.name == "Parameter hints" }.apply { isEnabled = false; apply() }
            // The list is read without waiting, and the parameter hints must already be gone from
            // it.
            assertEquals(hints - hints.filter { "Parameter" in it }.toSet(), ide.shown(editor))
        }

    /** Serves [hints], resolving a hint with [resolved]. */
    private class HintServer(@Volatile var hints: List<InlayHint>, val resolved: (InlayHint) -> InlayHint = { it }) : RecordingServer() {
        // Resolve support makes the client ask `resolveInlayHint` before acting on a click.
        override fun initialize(params: InitializeParams) = super.initialize(params).thenApply {
            it.apply { capabilities.inlayHintProvider = Either.forRight(InlayHintRegistrationOptions().apply { resolveProvider = true }) }
        }
        // Every request gets the current list, whatever range it asks for; `hints` is volatile
        // because the test thread replaces it while the server reads it.
        override fun inlayHint(params: InlayHintParams) = CompletableFuture.completedFuture(hints)
        override fun resolveInlayHint(unresolved: InlayHint) = CompletableFuture.completedFuture(resolved(unresolved))
    }

    @Test
    fun `a click on a label part resolves the hint, applies its edits, runs the part's command and goes to its location`() {
        val parts = listOf("first", "second").mapIndexed { line, name ->
            InlayHintLabelPart(name).apply {
                tooltip = Either.forRight(MarkupContent("markdown", "the *$name*"))
                // The URI stays empty until the IDE exists and the file's URI is known.
                location = Location("", Range(Position(line, 1), Position(line, 2)))
                command = Command(name, "run-$name", listOf(line))
            }
        }
        val server = HintServer(listOf(InlayHint(Position(0, 3), Either.forRight(parts)).apply { tooltip = Either.forRight(MarkupContent("markdown", "**hint**")) })) {
            it.apply { textEdits = listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), ">")) }
        }
        val support = TestSupport { listOf(RecordingDescriptor(it, server)) }
        TestIde(mapOf("a.txt" to "one\ntwo\n"), support).use { ide ->
            val uri = DocumentUri.of(ide.file("a.txt")).value
            parts.forEach { it.location.uri = uri }
            val editor = ide.open("a.txt")
            server.next<DidOpenTextDocumentParams>()
            // Waits for the one inlay to appear.
            val hint = await { ide.inlays(editor).singleOrNull() }
            // The label is the parts joined, and the markdown tooltip is rendered as HTML.
            assertEquals(listOf("firstsecond", "<p><strong>hint</strong></p>"), listOf(hint.text, hint.tooltip))

            // "first" takes offsets 0 to 4 of the label, so offset 6 falls in "second".
            hint.click(6)
            // The argument comes back as a JSON primitive and is read as an int.
            assertEquals(listOf("run-second", listOf(1)), server.next<ExecuteCommandParams>().run { listOf(command, arguments.map { (it as JsonPrimitive).asInt }) })
            // The edit from the resolved hint has been applied.
            assertEquals(">one\ntwo\n", editor.document.text)
            assertEquals(editor.document.getLineStartOffset(1) + 1, editor.caretModel.offset)
        }
    }

    @Test
    fun `a refresh from the server collects the hints anew`() {
        // One type hint "old" at character 1.
        val server = HintServer(listOf(InlayHint(Position(0, 1), Either.forLeft("old")).apply { kind = InlayHintKind.Type }))
        val support = TestSupport { listOf(RecordingDescriptor(it, server)) }
        TestIde(mapOf("a.txt" to "text"), support).use { ide ->
            val editor = ide.open("a.txt")
            server.next<DidOpenTextDocumentParams>()
            assertEquals("old", await { ide.inlays(editor).singleOrNull() }.text)

            server.hints = listOf(InlayHint(Position(0, 2), Either.forLeft("new")).apply { kind = InlayHintKind.Type })
            // `get()` waits until the client has answered the refresh request.
            server.client.refreshInlayHints().get()
            // "new" sits at character 2, which is column 3. The wait ends only when the inlay text
            // has changed, because the old inlay may still be shown for a while.
            assertEquals("1:3 Type hints new", await { editor.inlayModel.inlays.singleOrNull()?.takeIf { it.text == "new" } }.let {
                "1:${it.offset + 1} ${it.source} ${it.text}"
            })
        }
    }
}
