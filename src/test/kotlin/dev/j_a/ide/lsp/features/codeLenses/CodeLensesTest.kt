/*
 * Checks that code lenses from a language server appear as block inlays above their lines, and
 * that clicking one runs its command. The rows helper turns each block inlay into a "line: text"
 * string, so each test compares its inlays as a plain list. The first test uses the TypeScript
 * server. The second uses a RecordingServer subclass that turns on resolvable lenses and returns
 * them out of order, one of them without a command. That test then reads the executeCommand
 * request the click sends.
 */
package dev.j_a.ide.lsp.features.codeLenses

import com.google.gson.JsonPrimitive
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import dev.j_a.ide.lsp.testing.await
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensOptions
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CodeLensesTest {
    /**
     * Only block inlays count; inline ones are dropped. getLineNumber is zero-based, so 1 is
     * added: an inlay at offset 0 becomes "1: ...".
     */
    private fun TestIde.rows(editor: com.intellij.openapi.editor.Editor) =
        inlays(editor).filter { it.isBlock }.map { "${editor.document.getLineNumber(it.offset) + 1}: ${it.text}" }

    @Test
    fun `J29 the reference and implementation lenses of the server are shown above their lines`() =
        TestIde(mapOf("a.ts" to "interface Shape {}\nclass Square implements Shape {}\nconst s: Shape = new Square();\n")).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            val rows = listOf("1: 1 implementation | 2 references", "2: 1 reference")
            // takeIf gives null until the rows equal the expected list, because the server's
            // lenses arrive after the editor opens.
            assertEquals(rows, await { ide.rows(editor).takeIf { it == rows } })
        }

    @Test
    fun `the lenses of a line keep the server's order, and a click runs the command of the lens under it`() {
        // Builds a lens over one character. With a name, its title is the name in upper case, and
        // the command id and its single argument are the name: lens(0, 0, "first") gives title
        // FIRST, id first, argument "first". Without a name, the lens has no command and its data
        // is "late", so it can only be shown after a resolve.
        fun lens(line: Int, column: Int, command: String?) =
            CodeLens(Range(Position(line, column), Position(line, column + 1)), command?.let { Command(it.uppercase(), it, listOf(it)) }, command ?: "late")
        val server = object : RecordingServer() {
            // CodeLensOptions(true) turns on resolve support, so the commandless lens is sent to
            // resolveCodeLens.
            override fun initialize(params: InitializeParams) = super.initialize(params).thenApply { it.apply { capabilities.codeLensProvider = CodeLensOptions(true) } }
            // Both line-0 lenses come back with column 4 before column 0. The expected "1: LATE |
            // FIRST" shows that they are not re-sorted by position.
            override fun codeLens(params: CodeLensParams) = CompletableFuture.completedFuture(listOf(lens(0, 4, null), lens(1, 0, "other"), lens(0, 0, "first")))
            // Resolving fills in the title LATE, which is the first text of row 1.
            override fun resolveCodeLens(unresolved: CodeLens) = CompletableFuture.completedFuture(unresolved.apply { command = Command("LATE", "late") })
        }
        val support = TestSupport { listOf(RecordingDescriptor(it, server)) }
        TestIde(mapOf("a.txt" to "one two\nthree\n"), support).use { ide ->
            val editor = ide.open("a.txt")
            // Takes the didOpen notification before the lenses are checked.
            server.next<DidOpenTextDocumentParams>()
            assertEquals(listOf("1: LATE | FIRST", "2: OTHER"), await { ide.rows(editor).takeIf { it.size == 2 } })

            // In "LATE | FIRST", index 8 falls inside FIRST, and the assertion below expects the
            // click at 8 to run that lens.
            ide.inlays(editor).first().click(8)
            // The argument comes back as a JSON element, so it is unwrapped from JsonPrimitive
            // before it is compared with the command id.
            assertEquals(listOf("first", "first"), server.next<ExecuteCommandParams>().run { listOf(command, (arguments.single() as JsonPrimitive).asString) })
        }
    }
}
