/*
 * Sends WorkspaceEdits to the IDE as workspace/applyEdit requests through the RecordingServer's
 * client proxy, then checks the documents. The first request changes a.txt twice and b.txt once
 * against their current versions, then creates and fills c.txt. A second request carries a.txt's
 * old version, so it must fail and leave the text alone.
 */
package dev.j_a.ide.lsp.impl.workspace

import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import java.util.concurrent.ExecutionException
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkspaceEditsTest {
    @Test
    fun `versioned edits of several files, two of one file, and a created file are applied, a stale version is refused`() {
        val support = TestSupport { listOf(RecordingDescriptor(it)) }
        TestIde(mapOf("a.txt" to "one", "b.txt" to "two"), support).use { ide ->
            ide.open("a.txt")
            val server = (support.descriptors.single() as RecordingDescriptor).server
            // Waiting for didOpen makes sure a.txt is open with the server before its version is
            // read.
            server.next<DidOpenTextDocumentParams>()
            val (a, b) = listOf("a.txt", "b.txt").map { FileDocumentManager.getInstance().getDocument(ide.file(it))!! }
            val c = DocumentUri.ofLocalPath(ide.folder.resolve("c.txt").toString()).value
            // Builds one TextEdit that replaces the line from column 0 up to column with text; a
            // null version marks an unversioned document.
            fun edit(uri: String, version: Int?, line: Int, column: Int, text: String) = Either.forLeft<TextDocumentEdit, CreateFile>(
                TextDocumentEdit(VersionedTextDocumentIdentifier(uri, version), listOf(TextEdit(Range(Position(line, 0), Position(line, column)), text)))
            )
            // Rewraps each change as Either<TextDocumentEdit, ResourceOperation>, the type
            // WorkspaceEdit's constructor takes. get() blocks, and it wraps a refused edit in
            // ExecutionException.
            fun apply(vararg changes: Either<TextDocumentEdit, CreateFile>) =
                server.client.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(changes.map { it.map({ e -> Either.forLeft(e) }, { r -> Either.forRight(r) }) }))).get()

            val aVersion = DocumentUri.lspVersionOf(a)
            // Both a.txt ranges refer to the text as it was before the edit: one turns one into
            // ONE, the other inserts 1 in front, giving 1 ONE.
            val applied = apply(
                edit(DocumentUri.of(ide.file("a.txt")).value, aVersion, 0, 3, "ONE"),
                edit(DocumentUri.of(ide.file("a.txt")).value, aVersion, 0, 0, "1 "),
                edit(DocumentUri.of(ide.file("b.txt")).value, DocumentUri.lspVersionOf(b), 0, 0, "2 "),
                Either.forRight(CreateFile(c)),
                edit(c, null, 0, 0, "three"),
            )
            assertTrue(applied.isApplied)
            assertEquals(listOf("1 ONE", "2 two", "three"), listOf(a.text, b.text, FileDocumentManager.getInstance().getDocument(ide.file("c.txt"))!!.text))

            // The first edit moved a.txt's version past aVersion, so this edit is refused.
            assertThrows(ExecutionException::class.java) { apply(edit(DocumentUri.of(ide.file("a.txt")).value, aVersion, 0, 3, "1")) }
            assertEquals("1 ONE", a.text)
        }
    }
}
