/*
 * Checks that a language server's document symbols reach the structure view and the navigation
 * bar, and that a symbol request the server rejects for an unopened file is retried after opening
 * it. Each test builds a `TestIde` on in-memory files and starts the server. The server is treated
 * as having the file once its diagnostics are in, and only then are the views read.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.navigationToolbar.NavBarModel
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.PlainTextFileType
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocumentSymbolTest {
    /** The structure view of [name], one line per element: its text and icon, indented by depth. */
    private fun TestIde.structure(name: String, editor: Editor?): List<String> {
        // The builder is asked for the plain text file type even for `a.ts`, so the server's
        // symbols arrive through the plain-text structure view provider.
        val builder = StructureViewBuilder.PROVIDER.getStructureViewBuilder(PlainTextFileType.INSTANCE, file(name), project)
        // Each element becomes "indent text icon", and its children add one space to the indent,
        // so `Shape` one level below the file reads " Shape Class". The children are read inside a
        // read action.
        fun lines(element: TreeElement, indent: String): List<String> =
            listOf("$indent${element.presentation.presentableText} ${element.presentation.getIcon(false)}") +
                runReadAction { element.children }.flatMap { lines(it, "$indent ") }
        // The root is the file itself, so the first line is always the file name with its own
        // icon, such as "a.ts Text".
        return lines((builder as TreeBasedStructureViewBuilder).createStructureViewModel(editor).root, "")
    }

    @Test
    fun `J18 the structure view and the navigation bar show the server's symbols`() {
        // `Unit` and its method `size` share the fourth line, so the caret test below has two
        // symbols to choose from on one line.
        val text = "class Shape {\n    area(): number { return 0; }\n}\nclass Unit { size() { return 1; } }\nfunction total() {}\n"
        TestIde(mapOf("a.ts" to text)).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            // the server has the file once it reports its problems
            ide.assertDiagnostics("a.ts")
            // `total` comes before `Unit` although `Unit` is first in the text, so the view's
            // order is not the order in the source.
            assertEquals(
                listOf("a.ts Text", " Shape Class", "  area Method", " total Function", " Unit Class", "  size Method"),
                ide.structure("a.ts", editor),
            )
            // the innermost symbol at the caret, of two on one line
            editor.caretModel.moveToOffset(text.indexOf("return 1"))
            // The caret sits inside `size`, which lies within `Unit` on the same line, and the
            // path must end at the innermost symbol.
            assertEquals(listOf("a.ts", "Unit", "size"), runReadAction { NavBarModel(ide.project).update(editor) })
        }
    }

    @Test
    fun `a request for a file the server does not have yet is opened and retried once`() {
        // A server that knows only the files it got `didOpen` for and counts every
        // `documentSymbol` request it receives.
        val server = object : RecordingServer() {
            val opened = mutableSetOf<String>()
            var requests = 0

            // Advertises symbol support, so the client sends `documentSymbol` to this server at
            // all.
            override fun initialize(params: InitializeParams) =
                super.initialize(params).thenApply { it.apply { capabilities.setDocumentSymbolProvider(true) } }

            override fun didOpen(params: DidOpenTextDocumentParams) {
                opened += params.textDocument.uri
                super.didOpen(params)
            }

            override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
                requests++
                if (params.textDocument.uri !in opened) throw ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, "unknown file", null))
                val range = Range(Position(0, 0), Position(0, 1))
                return CompletableFuture.completedFuture(listOf(Either.forRight(DocumentSymbol("b", SymbolKind.Function, range, range))))
            }
        }
        // Only `a.txt` is opened in an editor, so the first symbol request for `b.txt` fails and
        // the client has to open the file before it asks again.
        TestIde(mapOf("a.txt" to "a", "b.txt" to "b"), TestSupport { listOf(RecordingDescriptor(it, server)) }).use { ide ->
            ide.open("a.txt")
            ide.server()
            assertEquals(listOf("b.txt Text", " b Function"), ide.structure("b.txt", null))
            // Two requests means exactly one failure and one retry, not a loop.
            assertEquals(2, server.requests)
        }
    }
}
