/*
 * Tests on-type formatting in two ways. First, Enter in a C file lets the real server reformat the
 * surrounding lines. Second, a recording server answers a typed trigger character, and its answers
 * are applied only while the document still holds the text the request was made for. That server
 * parks each reply in a queue, so the test decides when, and in which order, the server answers.
 */
package dev.j_a.ide.lsp.features.onTypeFormatting

import com.intellij.codeInsight.editorActions.EnterHandler
import com.intellij.openapi.editor.actionSystem.TypedAction
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.await
import dev.j_a.ide.lsp.testing.recordingIde
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import org.eclipse.lsp4j.DocumentOnTypeFormattingOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OnTypeFormattingTest {
    @Test
    fun `J23 Enter applies the server's on-type formatting`() =
        TestIde(mapOf("m.c" to "int main() {\nint x  =  1;\nreturn x;\n}\n")).use { ide ->
            val editor = ide.open("m.c")
            ide.server()
            ide.assertDiagnostics("m.c")
            // Offset 25 is the end of the second line, just after "int x  =  1;", since the first
            // line and its newline take offsets 0 to 12.
            editor.caretModel.moveToOffset(25)
            EnterHandler().execute(editor)
            // The wait polls until the server's edits have collapsed the double spaces; the new
            // line also gets the two-space indent.
            assertEquals("int main() {\n  int x = 1;\n  \nreturn x;\n}\n", await { editor.document.text.takeIf { it.contains("x = 1") } })
        }

    @Test
    fun `a typed trigger character asks the server, whose edits are dropped where the text changed meanwhile`() {
        // Each request's unanswered future, in the order the requests arrive; take() blocks until
        // the next one is there.
        val answers = LinkedBlockingQueue<CompletableFuture<List<TextEdit>>>()
        // ';' is the only trigger character, so typing 'x' sends no request.
        val server = object : RecordingServer(features = { documentOnTypeFormattingProvider = DocumentOnTypeFormattingOptions(";") }) {
            override fun onTypeFormatting(params: DocumentOnTypeFormattingParams): CompletableFuture<List<TextEdit>> =
                CompletableFuture<List<TextEdit>>().also { received += params; answers += it }
        }
        recordingIde(server).use { ide ->
            val editor = ide.open("a.txt")
            editor.caretModel.moveToOffset(7)
            TypedAction.getInstance().actionPerformed(editor, 'x')
            TypedAction.getInstance().actionPerformed(editor, ';')
            val params = server.next<DocumentOnTypeFormattingParams>()
            // Column 9 is just after the first ';' in "abc defx;", and the tab size and
            // insert-spaces flag come from the editor's settings.
            assertEquals(listOf(";", Position(0, 9), 4, true), listOf(params.ch, params.position, params.options.tabSize, params.options.isInsertSpaces))
            // The document changes while the first request is still unanswered, so that answer no
            // longer fits the text.
            ide.type(editor, 0, "_")
            // This stale edit would insert "dropped " at the start; the final assertion shows it
            // never lands.
            answers.take().complete(listOf(edit(0, "dropped ")))
            TypedAction.getInstance().actionPerformed(editor, ';')
            server.next<DocumentOnTypeFormattingParams>()
            // This answer belongs to the current text: replacing columns 0 to 1 with nothing
            // deletes the "_" typed above.
            answers.take().complete(listOf(edit(1, "")))
            assertEquals("abc defx;;", await { editor.document.text.takeIf { !it.startsWith("_") } })
        }
    }
}

private fun edit(end: Int, text: String) = TextEdit(Range(Position(0, 0), Position(0, end)), text)
