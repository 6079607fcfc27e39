/*
 * Checks that Reformat Code and Optimize Imports are carried out by the server. The tests cover
 * range and whole-file formatting with TypeScript, the order in which several edits are applied, a
 * null answer, and an organize-imports code action. That action is applied only when the server
 * offers it, and it is resolved through the server. `psiFile` and `edit` build the PSI files and
 * single-line edits the tests use.
 */
package dev.j_a.ide.lsp.features.formatting

import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.await
import dev.j_a.ide.lsp.testing.recordingIde
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FormattingTest {
    @Test
    fun `J22 Reformat Code formats a range, then the whole file, with the server`() =
        TestIde(mapOf("a.ts" to "function add(a:number,b:number){\nreturn a+b}\nconst   x=add( 1,2 )\n")).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            ide.assertDiagnostics("a.ts")
            val file = psiFile(ide, "a.ts")
            // The first line is 32 characters and the second 11, so 45 to 65 is exactly the third
            // line, and only that line may change.
            CodeStyleManager.getInstance(ide.project).reformatText(file, listOf(TextRange(45, 65)))
            assertEquals("function add(a:number,b:number){\nreturn a+b}\nconst x = add(1, 2)\n", editor.document.text)
            // The whole file now gets the remaining spacing and the indent inside the function.
            CodeStyleManager.getInstance(ide.project).reformatText(file, listOf(file.textRange))
            assertEquals("function add(a: number, b: number) {\n    return a + b\n}\nconst x = add(1, 2)\n", editor.document.text)
        }

    @Test
    fun `the server's edits are applied from the end, and a failed answer leaves the text`() {
        // The first formatting request gets null and the second two edits; `removeFirst` hands
        // them out in that order.
        val answers = mutableListOf(null, listOf(edit(0, 3, "ABCD"), edit(4, 7, "DEFG")))
        val server = object : RecordingServer(features = { setDocumentFormattingProvider(true) }) {
            override fun formatting(params: DocumentFormattingParams): CompletableFuture<List<TextEdit>?> = completedFuture(answers.removeFirst())
        }
        recordingIde(server).use { ide ->
            val file = psiFile(ide, "a.txt")
            // Formatting is asked for only once `TextSync.isManaged` reports true for the file at
            // this server, so the request is not made before the server has the document.
            await { true.takeIf { TextSync.isManaged(ide.server(), DocumentUri.of(ide.file("a.txt"))) } }
            CodeStyleManager.getInstance(ide.project).reformatText(file, listOf(file.textRange))
            // A null answer changes nothing.
            assertEquals("abc def", file.text)
            CodeStyleManager.getInstance(ide.project).reformatText(file, listOf(file.textRange))
            // Applied from the end, "abc def" becomes "abc DEFG" and then "ABCD DEFG". Applied
            // from the start, the longer "ABCD" would shift the second edit's range to " de" and
            // give "ABCDDEFGf".
            assertEquals("ABCD DEFG", file.text)
        }
    }

    @Test
    fun `J24 Optimize Imports applies the server's organize imports action`() =
        TestIde(mapOf(
            "tsconfig.json" to "{}",
            "m.ts" to "export const a = 1, b = 2;\n",
            "a.ts" to "import { b } from \"./m\";\nimport { a } from \"./m\";\nconsole.log(a, b);\n",
        )).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            ide.assertDiagnostics("a.ts")
            // With the imports of `a` and `b` from "./m" on separate lines, the server's
            // organize-imports action merges them into one line.
            OptimizeImportsProcessor(psiFile(ide, "a.ts")).run()
            assertEquals("import { a, b } from \"./m\";\nconsole.log(a, b);\n", editor.document.text)
        }

    @Test
    fun `organize imports does nothing where the server offers no such action, and resolves the action where the server resolves`() {
        // The actions the server offers, empty at first, and the URI of the last request, which
        // the resolved edit is aimed at.
        var offered = emptyList<Either<Command, CodeAction>>()
        var uri = ""
        val server = object : RecordingServer(features = {
            setCodeActionProvider(CodeActionOptions(listOf(CodeActionKind.SourceOrganizeImports)).apply { resolveProvider = true })
        }) {
            override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> =
                completedFuture(offered.also { received += params; uri = params.textDocument.uri })

            override fun resolveCodeAction(unresolved: CodeAction): CompletableFuture<CodeAction> =
                completedFuture(CodeAction(unresolved.title).apply { edit = WorkspaceEdit(mapOf(uri to listOf(edit(0, 3, "ABC")))) })
        }
        recordingIde(server).use { ide ->
            val file = psiFile(ide, "a.txt")
            OptimizeImportsProcessor(file).run()
            // The request is narrowed to organize-imports actions.
            assertEquals(listOf(CodeActionKind.SourceOrganizeImports), server.next<CodeActionParams>().context.only)
            // With nothing offered, the text stays as it was.
            assertEquals("abc def", file.text)
            offered = listOf(Either.forRight(CodeAction("Organize")))
            // the text is changed so that the answer is not taken from the cache
            ide.type(ide.open("a.txt"), 7, "!")
            OptimizeImportsProcessor(file).run()
            assertEquals("ABC def!", file.text)
        }
    }
}

/**
 * The PSI file for `name`; it throws if there is none.
 */
private fun psiFile(ide: TestIde, name: String): PsiFile = PsiManager.getInstance(ide.project).findFile(ide.file(name))!!

/**
 * An edit on the first line, from character `start` to `end`.
 */
private fun edit(start: Int, end: Int, text: String) = TextEdit(Range(Position(0, start), Position(0, end)), text)
