/*
 * Tests Rename as invoked through its shortcut, with Messages.answer standing for the name the
 * user types. Three cases are covered: a real TypeScript server renaming a name across files, an
 * HTML tag pair renamed through linked editing ranges, and a recording server. With that server, a
 * null prepareRename answer stops the rename, and the linked ranges' word pattern rejects names
 * that fail it. The rename helper sets the answer before pressing the shortcut, and noAnswer
 * clears it after each test so no later dialog receives a stale name.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.references.ReferencesTest
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Rename, as the user presses its shortcut and types the new name. */
class RenameTest {
    @AfterEach
    fun noAnswer() {
        Messages.answer = null
    }

    @Test
    fun `J15 rename applies the server's edit to every file that uses the name`() = TestIde(ReferencesTest.FILES).use { ide ->
        val editor = ide.open("util.ts")
        ide.assertDiagnostics("util.ts")
        // The caret is on the declaration of greet in util.ts. The edit reaches app.ts too, which
        // is only open through the project, not in the editor.
        rename(editor, ReferencesTest.UTIL.indexOf("greet"), "welcome")
        assertEquals(ReferencesTest.UTIL.replace("greet", "welcome"), ide.text("util.ts"))
        assertEquals(ReferencesTest.APP.replace("greet", "welcome"), ide.text("app.ts"))
    }

    @Test
    fun `J16 the linked ranges of a tag pair are renamed in place`() = TestIde(mapOf("page.html" to "<div>\n  <b>Hi</b>\n</div>\n")).use { ide ->
        val editor = ide.open("page.html")
        // Position 0,2 is inside "div" of the opening tag; the rename below runs only after the
        // server has answered such a request.
        val at = LinkedEditingRangeParams().apply { textDocument = DocumentUri.of(ide.file("page.html")).asIdentifier(); position = Position(0, 2) }
        ide.awaitAnswer { it.textDocumentService.linkedEditingRange(at) }
        // Offset 2 is inside the opening tag's name; both the opening and the closing "div" become
        // "section".
        rename(editor, 2, "section")
        assertEquals("<section>\n  <b>Hi</b>\n</section>\n", ide.text("page.html"))
    }

    @Test
    fun `a rename the server's preparation declines is not sent, and a name that fails the linked ranges' word pattern is rejected`() {
        var renames = 0
        val server = RecordingServer().apply {
            definition = { emptyList() }
            // A null answer means the server declines to rename at that position.
            prepareRename = { null }
            // Counts each rename request; the edit would replace only the first three characters
            // of the line.
            rename = { renames++; WorkspaceEdit(mapOf(it.textDocument.uri to listOf(TextEdit(Range(Position(0, 0), Position(0, 3)), it.newName)))) }
            // Both occurrences of "abc", at 0 and 8, are linked, but only while the caret is
            // within the first four columns.
            linkedEditingRange = { params ->
                LinkedEditingRanges(listOf(0, 8).map { Range(Position(0, it), Position(0, it + 3)) }, "[a-z]+").takeIf { params.position.character < 4 }
            }
        }
        TestIde(mapOf("a.txt" to "abc def abc"), TestSupport { listOf(RecordingDescriptor(it, server)) }).use { ide ->
            val editor = ide.open("a.txt")
            server.next<DidOpenTextDocumentParams>()
            // Offset 5 is in "def", so there are no linked ranges and the request goes to
            // prepareRename, which declines; no rename request follows.
            rename(editor, 5, "xyz")
            server.next<PrepareRenameParams>()
            assertEquals("abc def abc" to 0, ide.text("a.txt") to renames)

            // "Xy1" fails the pattern [a-z]+, so the text stays unchanged.
            rename(editor, 1, "Xy1")
            assertEquals("abc def abc", ide.text("a.txt"))
            rename(editor, 1, "xy")
            // Both linked ranges change, whereas the server's rename edit would have touched only
            // the first word.
            assertEquals("xy def xy", ide.text("a.txt"))
        }
    }

    /** Presses the shortcut of Rename with the caret at [offset]; the user types [newName]. */
    private fun rename(editor: Editor, offset: Int, newName: String) {
        editor.caretModel.moveToOffset(offset)
        // The answer must be set before the shortcut, since the dialog it opens reads it.
        Messages.answer = newName
        ActionManager.getInstance().pressShortcutOf("RenameElement", editor)
    }

    /**
     * Reads the document rather than the file on disk, so unsaved edits count.
     */
    private fun TestIde.text(name: String): String = FileDocumentManager.getInstance().getDocument(file(name))!!.text
}
