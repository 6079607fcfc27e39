/*
 * Tests extend selection against a real TypeScript server. The caret starts on '2', and six
 * presses of the select-word handler are recorded. Each press selects a strictly larger range
 * reported by the server, until the whole statement is selected; the last press repeats it,
 * because no larger range follows.
 */
package dev.j_a.ide.lsp.features.selectionRange

import com.intellij.codeInsight.editorActions.SelectWordHandler
import com.intellij.openapi.application.ApplicationManager
import dev.j_a.ide.lsp.testing.TestIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SelectionRangeTest {
    @Test
    fun `J26 extend selection walks out through the server's strictly growing ranges`() {
        val text = "const x = [1, 2 + 3];\n"
        TestIde(mapOf("a.ts" to text)).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            ide.assertDiagnostics("a.ts") // the server has the file
            editor.caretModel.moveToOffset(text.indexOf('2'))
            val selected = List(6) {
                // Each press runs on the event dispatch thread and finishes before the selection
                // is read.
                ApplicationManager.getApplication().invokeAndWait { SelectWordHandler().execute(editor) }
                editor.selectionModel.selectedText
            }
            // The trailing newline is never selected; the fifth and sixth presses give the same
            // statement.
            assertEquals(listOf("2", "2 + 3", "1, 2 + 3", "[1, 2 + 3]", "const x = [1, 2 + 3];", "const x = [1, 2 + 3];"), selected)
        }
    }
}
