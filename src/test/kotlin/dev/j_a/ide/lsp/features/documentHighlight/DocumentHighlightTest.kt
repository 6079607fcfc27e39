/*
 * Checks highlight usages on a CSS custom property: the server's document highlights become the
 * write and read usages of the IDE's handler. The test first waits for the server to answer a
 * documentHighlight request at the var(--main) reference. It then creates the custom handler on
 * the event thread and collects the text of each write usage and the start of each read usage.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.codeInsight.highlighting.HighlightUsagesHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testing.TestIde
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.Position
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocumentHighlightTest {
    @Test
    fun `J17 highlight usages marks where the symbol at the caret is written and read`() {
        val text = ":root {\n  --main: red;\n}\na {\n  color: var(--main);\n}\n"
        TestIde(mapOf("style.css" to text)).use { ide ->
            val editor = ide.open("style.css")
            val at = DocumentHighlightParams(DocumentUri.of(ide.file("style.css")).asIdentifier(), Position(4, 15))
            ide.awaitAnswer { it.textDocumentService.documentHighlight(at) }
            // lastIndexOf("main") is the same spot as Position(4, 15), inside the var() reference.
            editor.caretModel.moveToOffset(text.lastIndexOf("main"))
            var shown = emptyList<Any>()
            // The handler is created and run inside invokeAndWait, and shown is filled in there
            // for the assertion.
            ApplicationManager.getApplication().invokeAndWait {
                val handler = HighlightUsagesHandler.createCustomHandler(editor, PsiManager.getInstance(ide.project).findFile(ide.file("style.css"))!!)!!
                handler.highlightUsages()
                shown = listOf(handler.writeUsages.map { text.substring(it.startOffset, it.endOffset) }, handler.readUsages.map { it.startOffset })
            }
            // The declaration "--main" is the write usage, and the reference in var() is the only
            // read usage.
            assertEquals(listOf(listOf("--main"), listOf(text.lastIndexOf("--main"))), shown)
        }
    }
}
