/*
 * Checks document links. Each link is shown as an annotation with HIGHLIGHTED_REFERENCE
 * attributes, an "Open <target>" quick fix and the link's tooltip. A link without a target is sent
 * to documentLink/resolve, and the resolved target is used. links() pairs each formatted line with
 * its annotation, so a test can compare the text and still invoke the fix.
 */
package dev.j_a.ide.lsp.features.documentLink

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.fileEditor.FileEditorManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.await
import dev.j_a.ide.lsp.testing.recordingIde
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkOptions
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocumentLinkTest {
    /** `(start,end) fixes (tooltip)` of each link annotation of [name]. */
    private fun TestIde.links(name: String) = highlights(name).filter { it.textAttributes == DefaultLanguageHighlighterColors.HIGHLIGHTED_REFERENCE }
        .map { "(${it.range.startOffset},${it.range.endOffset}) ${it.quickFixes.map { fix -> fix.getText() }} (${it.tooltip})" to it }

    @Test
    fun `J31 a link is highlighted, and Alt+Enter on it opens its target`() =
        TestIde(mapOf("a.css" to "@import 'b.css';\n", "b.css" to "b {}\n")).use { ide ->
            val editor = ide.open("a.css")
            await { true.takeIf { TextSync.isManaged(ide.server(), DocumentUri.of(ide.file("a.css"))) } }
            // Waits until exactly one link annotation exists for a.css.
            val (shown, link) = await { ide.links("a.css").singleOrNull() }
            // "@import " is eight characters, so offsets 8 to 15 cover 'b.css' with its quotes,
            // and the target is b.css's URI.
            assertEquals("(8,15) [Open ${DocumentUri.of(ide.file("b.css"))}] (null)", shown)
            // The quick fix is invoked on the event thread, and it opens b.css in the selected
            // editor.
            ApplicationManager.getApplication().invokeAndWait { link.quickFixes.single().invoke(ide.project, editor, null) }
            assertEquals("b.css", FileEditorManager.getInstance(ide.project).selectedTextEditor?.virtualFile?.name)
        }

    @Test
    fun `a link without a target is resolved by the server, one with a target is not`() {
        // The true flag enables resolve support, so the link without a target can be resolved.
        val server = object : RecordingServer(features = { documentLinkProvider = DocumentLinkOptions(true) }) {
            override fun documentLink(params: DocumentLinkParams): CompletableFuture<List<DocumentLink>> = completedFuture(
                listOf(DocumentLink(Range(Position(0, 0), Position(0, 3)), null, "abc"), DocumentLink(Range(Position(0, 4), Position(0, 7)), "https://def", null, "def"))
            )

            override fun documentLinkResolve(params: DocumentLink): CompletableFuture<DocumentLink> {
                received += params
                // The resolved link keeps the range it was given and adds a target and a tooltip.
                return completedFuture(DocumentLink(params.range, "https://resolved", null, "resolved tooltip"))
            }
        }
        recordingIde(server).use { ide ->
            assertEquals(
                listOf("(0,3) [Open https://resolved] (resolved tooltip)", "(4,7) [Open https://def] (def)"),
                ide.links("a.txt").map { it.first },
            )
            // The first resolve request carried the data "abc", which comes back as a JSON string
            // with its quotes.
            assertEquals("\"abc\"", server.next<DocumentLink>().data.toString())
        }
    }
}
