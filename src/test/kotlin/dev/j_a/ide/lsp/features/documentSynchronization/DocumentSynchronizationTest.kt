/*
 * Checks that editor changes reach servers as `didChange` notifications. Typing into a TypeScript
 * file is followed by a diagnostic about the typed name. Two recording servers with different sync
 * kinds show that a full-sync server gets the whole new text and an incremental one gets only the
 * replaced range. Both see the document version rise by one.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.command.WriteCommandAction
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocumentSynchronizationTest {
    @Test
    fun `J3 the server sees what is typed, keystroke by keystroke`() = TestIde(mapOf("a.ts" to "const x = 1;\nconsole.log(x);\n")).use { ide ->
        val editor = ide.open("a.ts")
        ide.server()
        ide.assertDiagnostics("a.ts")
        "+yz".forEachIndexed { i, c -> ide.type(editor, 26 + i, c.toString()) }
        ide.assertDiagnostics("a.ts", "2:15 Cannot find name 'yz'.")
    }

    @Test
    fun `a full-sync server gets the whole text, an incremental one the changed range`() {
        // The first descriptor's server asks for full sync. The second uses the default server,
        // which the assertions below treat as the incremental one.
        val support = TestSupport { listOf(RecordingDescriptor(it, RecordingServer(TextDocumentSyncKind.Full)), RecordingDescriptor(it)) }
        TestIde(mapOf("a.txt" to "ab\ncd"), support).use { ide ->
            val editor = ide.open("a.txt")
            val (full, incremental) = support.descriptors.map { (it as RecordingDescriptor).server }
            // Both servers must have opened the file at the same version; `single()` fails if they
            // differ.
            val version = listOf(full, incremental).map { it.next<DidOpenTextDocumentParams>().textDocument.version }.distinct().single()
            WriteCommandAction.runWriteCommandAction(ide.project, "Typing", null, { editor.document.replaceString(1, 4, "Y") })

            val fullChange = full.next<DidChangeTextDocumentParams>()
            val incrementalChange = incremental.next<DidChangeTextDocumentParams>()
            assertEquals(listOf(TextDocumentContentChangeEvent("aYd")), fullChange.contentChanges)
            assertEquals(listOf(TextDocumentContentChangeEvent(Range(Position(0, 1), Position(1, 1)), "Y")), incrementalChange.contentChanges)
            // One edit raises the version by exactly one on each server.
            assertEquals(listOf(version + 1, version + 1), listOf(fullChange.textDocument.version, incrementalChange.textDocument.version))
        }
    }
}
