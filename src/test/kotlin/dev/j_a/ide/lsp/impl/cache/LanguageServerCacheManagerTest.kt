/*
 * Tests LanguageServerCacheManager.cached, which gives back a stored result for a key or runs its
 * block. The first test counts real hover requests across an edit. The second feeds the block a
 * null answer, an answer computed while the document changes and a plain answer, to see which of
 * them are kept.
 */
package dev.j_a.ide.lsp.impl.cache

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class LanguageServerCacheManagerTest {
    @Test
    fun `J36 a response is reused until the document changes`() = TestIde(mapOf("a.ts" to "const x = 1;\n")).use { ide ->
        val editor = ide.open("a.ts")
        val server = ide.server()
        // the server has the file once it reports its problems
        ide.assertDiagnostics("a.ts")
        val uri = DocumentUri.of(ide.file("a.ts"))
        var requests = 0
        fun hover() = runBlocking {
            LanguageServerCacheManager.cached(ide.project, server, LanguageServerCacheManager.key("hover", uri, 0, 6)) {
                requests++
                server.sendRequestAsync { it.textDocumentService.hover(HoverParams(TextDocumentIdentifier(uri.value), Position(0, 6))) }
            }!!.contents.right.value
        }

        val first = hover()
        assertSame(first, hover())
        assertEquals(1, requests)
        // Inserts 2 at offset 11, between 1 and the semicolon, which makes the text const x = 12;.
        ide.type(editor, 11, "2")
        // The edit drops the stored answer, so the block runs a second time and the hover shows
        // the new type 12.
        assertEquals(listOf(true, 2), listOf("const x: 12" in hover(), requests))
    }

    @Test
    fun `a null response or one computed while the document changed is not kept`() {
        val support = TestSupport { listOf(RecordingDescriptor(it)) }
        TestIde(mapOf("a.txt" to "text"), support).use { ide ->
            val editor = ide.open("a.txt")
            val server = ide.server()
            (support.descriptors.single() as RecordingDescriptor).server.next<DidOpenTextDocumentParams>()
            val key = LanguageServerCacheManager.key("test", null)
            val answers = mutableListOf<String?>(null, "during a change", "kept", "not asked")
            fun ask() = runBlocking {
                LanguageServerCacheManager.cached(ide.project, server, key) {
                    answers.removeFirst().also { if (it == "during a change") ide.type(editor, 0, "x") }
                }
            }
            // Call by call: null is returned but not stored, and the answer made while typing is
            // returned but not stored either. kept is stored, so the fourth call returns it
            // without running the block and leaves not asked unused.
            assertEquals(listOf(null, "during a change", "kept", "kept"), List(4) { ask() })
        }
    }
}
