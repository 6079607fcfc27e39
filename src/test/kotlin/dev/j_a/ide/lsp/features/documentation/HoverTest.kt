/*
 * Checks that Quick Documentation renders a server's hover as HTML. With the TypeScript server,
 * the signature becomes a code block and the doc comment a paragraph. A recording server answers
 * by the requested column with markdown, plain text or marked strings, and with null for any other
 * column, which must show nothing.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.codeInsight.documentation.QuickDocumentation
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.MarkedString
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HoverTest {
    @Test
    fun `J9 quick documentation shows the server's hover as HTML`() {
        val text = "/** Doubles [n]. */\nfunction twice(n: number) { return 2 * n; }\ntwice(4);\n"
        TestIde(mapOf("a.ts" to text)).use { ide ->
            ide.open("a.ts")
            ide.assertDiagnostics("a.ts")
            // The offset is two characters into the call `twice(4)` on the third line, not into
            // the declaration.
            val html = QuickDocumentation.show(PsiManager.getInstance(ide.project).findFile(ide.file("a.ts"))!!, text.lastIndexOf("twice") + 2)
            assertEquals(listOf("<pre><code class=\"language-typescript\">function twice(n: number): number\n</code></pre>\n<p>Doubles [n].</p>"), html)
        }
    }

    @Test
    fun `markdown, plain text and marked strings are rendered, and nothing is shown where the server has nothing`() {
        val server = RecordingServer().apply {
            // The hover depends only on the requested character: 0, 6 and 11 are the starts of
            // "alpha", "beta" and "gamma". "delta" starts at 17, which falls under `else`.
            hover = { params ->
                when (params.position.character) {
                    0 -> Hover(MarkupContent(MarkupKind.MARKDOWN, "Some *code*:\n```kotlin\nval x = 1\n```"))
                    // Plain text is escaped rather than parsed, and its newline becomes a line
                    // break.
                    6 -> Hover(MarkupContent(MarkupKind.PLAINTEXT, "a < b &\nc"))
                    // A bare string in the list is rendered as markdown, and a marked string
                    // becomes a code block tagged with its language.
                    11 -> Hover(listOf(Either.forLeft("**old**"), Either.forRight(MarkedString("ts", "let y"))))
                    else -> null
                }
            }
        }
        TestIde(mapOf("a.txt" to "alpha beta gamma delta"), TestSupport { listOf(RecordingDescriptor(it, server)) }).use { ide ->
            ide.open("a.txt")
            // Waits for the server to have the file before any hover is asked for.
            server.next<DidOpenTextDocumentParams>()
            val file = PsiManager.getInstance(ide.project).findFile(ide.file("a.txt"))!!
            // each word is asked for at its start
            assertEquals(listOf("<p>Some <em>code</em>:</p>\n<pre><code class=\"language-kotlin\">val x = 1\n</code></pre>"), QuickDocumentation.show(file, 2))
            // Offset 8 lies in "beta", which is asked for at its start, character 6.
            assertEquals(listOf("a &lt; b &amp;<br>c"), QuickDocumentation.show(file, 8))
            assertEquals(listOf("<p><strong>old</strong></p>\n<pre><code class=\"language-ts\">let y\n</code></pre>"), QuickDocumentation.show(file, 13))
            // Offset 19 lies in "delta", asked for at 17, for which the server answers null and no
            // documentation is shown.
            assertEquals(emptyList<String>(), QuickDocumentation.show(file, 19))
        }
    }
}
