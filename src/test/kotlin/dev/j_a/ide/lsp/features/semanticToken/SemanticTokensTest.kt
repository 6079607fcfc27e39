/*
 * Tests semantic highlighting. The tokens helper reads the highlights of a file, keeps the
 * information-level ones without a message, and renders each as its text plus its attributes key.
 * One test checks a real TypeScript server; the others use TokenServer, which answers fixed full
 * and delta results for a legend with three types and three modifiers. tokenIde opens a.txt and
 * waits for its didOpen, so requests come only once the server knows the document. These tests
 * cover relative position decoding, UTF-8 lengths, patching a delta into the previous tokens, and
 * a refresh forcing a full request.
 */
package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import dev.j_a.ide.lsp.testing.await
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensEdit
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensServerFull
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SemanticTokensTest {
    /** `"text" key` of each token the highlighting of [name] colours. */
    private fun TestIde.tokens(name: String): List<String> {
        val text = FileDocumentManager.getInstance().getDocument(file(name))!!.text
        // Information-level highlights without a message are the ones the token colouring
        // produces.
        return highlights(name).filter { it.severity == HighlightSeverity.INFORMATION && it.message == null }
            .map { "\"${it.range.substring(text)}\" ${it.textAttributes}" }
    }

    @Test
    fun `J27 the tokens of the server are coloured by their type and modifiers`() =
        TestIde(mapOf("a.ts" to "function add(a: number) { return a; }\nadd(1);\n")).use { ide ->
            ide.open("a.ts")
            ide.server()
            val expected = listOf("\"add\" LSP.function.declaration", "\"a\" LSP.parameter.declaration", "\"a\" LSP.parameter", "\"add\" LSP.function")
            // Tokens arrive asynchronously, so the helper polls until all four are present.
            assertEquals(expected, await { ide.tokens("a.ts").takeIf { it.size == expected.size } })
        }

    /**
     * A server with the legend `function variable custom`, `declaration unknown readonly`; it answers with [tokens] and [delta], which it offers
     * where [deltas], and counts positions in [encoding].
     */
    private class TokenServer(deltas: Boolean, var tokens: SemanticTokens, var delta: SemanticTokensDelta? = null, encoding: String? = null) : RecordingServer(features = {
        val legend = SemanticTokensLegend(listOf("function", "variable", "custom"), listOf("declaration", "unknown", "readonly"))
        semanticTokensProvider = SemanticTokensWithRegistrationOptions(legend, SemanticTokensServerFull(deltas))
        positionEncoding = encoding
    }) {
        // Records each request, so tests can wait for it with next().
        override fun semanticTokensFull(params: SemanticTokensParams): CompletableFuture<SemanticTokens> = completedFuture(tokens).also { received += params }

        // Always answers with [delta] as a delta, never as a full result.
        override fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): CompletableFuture<Either<SemanticTokens, SemanticTokensDelta>> =
            completedFuture(Either.forRight<SemanticTokens, SemanticTokensDelta>(delta)).also { received += params }
    }

    private fun tokenIde(server: TokenServer, text: String = "abc def\n  ghi\n") =
        TestIde(mapOf("a.txt" to text), TestSupport { listOf(RecordingDescriptor(it, server)) }).also { it.open("a.txt"); server.next<DidOpenTextDocumentParams>() }

    @Test
    fun `tokens are decoded from positions relative to the token before, on the same line or a later one`() {
        // abc: function declaration; def: variable, unknown and readonly, 4 after abc; ghi: variable at 2 on the next line; a custom type
        val server = TokenServer(false, SemanticTokens(listOf(0, 0, 3, 0, 1, 0, 4, 3, 1, 6, 1, 2, 3, 1, 0, 0, 4, 1, 2, 0)))
        // The fourth token, of type custom, yields no entry; the unknown modifier is dropped from
        // def's key.
        tokenIde(server).use { ide ->
            assertEquals(listOf("\"abc\" LSP.function.declaration", "\"def\" LSP.variable.readonly", "\"ghi\" LSP.variable"), ide.tokens("a.txt"))
        }
    }

    @Test
    fun `a token's length counts the units of the server's position encoding`() {
        // é takes two UTF-8 bytes: a function of length 2, then a variable of length 3 after a space
        val server = TokenServer(false, SemanticTokens(listOf(0, 0, 2, 0, 0, 0, 3, 3, 1, 0)), encoding = "utf-8")
        tokenIde(server, "é def\n").use { ide ->
            assertEquals(listOf("\"é\" LSP.function", "\"def\" LSP.variable"), ide.tokens("a.txt"))
        }
    }

    @Test
    fun `after an edit the changes to the last tokens are patched into them, and a refresh asks for all tokens again`() {
        // Result id "1"; the flat data holds abc as a function declaration and def as a variable
        // with no modifiers.
        val server = TokenServer(true, SemanticTokens("1", listOf(0, 0, 3, 0, 1, 0, 4, 3, 1, 0)))
        tokenIde(server).use { ide ->
            assertEquals(listOf("\"abc\" LSP.function.declaration", "\"def\" LSP.variable"), ide.tokens("a.txt"))
            // "x" typed before the second line: def's type becomes function, and ghi is added
            server.delta = SemanticTokensDelta(listOf(SemanticTokensEdit(8, 2, listOf(0, 0)), SemanticTokensEdit(10, 0, listOf(1, 3, 3, 1, 4))), "2")
            // Offset 8 is the start of the second line. Edit one replaces data items 8 and 9,
            // def's type and modifiers, with 0,0, making it a function. Edit two appends
            // 1,3,3,1,4: the next line, column 3 of "x  ghi", a readonly variable.
            ide.type(ide.open("a.txt"), 8, "x")
            // The change must reach the server before the tokens are read again.
            server.next<DidChangeTextDocumentParams>()
            assertEquals(listOf("\"abc\" LSP.function.declaration", "\"def\" LSP.function", "\"ghi\" LSP.variable.readonly"), ide.tokens("a.txt"))
            // The delta request names the result id of the tokens it patches.
            assertEquals("1", server.next<SemanticTokensDeltaParams>().previousResultId)

            // the tokens of this version are no longer served from the cache
            server.client.refreshSemanticTokens().get()
            // After the refresh, the client asks for full tokens, not a delta.
            server.next<SemanticTokensParams>()
        }
    }
}
