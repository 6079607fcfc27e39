/*
 * Tests Go to Class and Go to Symbol when they are backed by the server's workspace symbols. The
 * items helper asks each contributor the way the popup does: it first gathers the names matching
 * the pattern, then, for each name, the elements of that name, formatted as name and location.
 * Against a real TypeScript server, classes and other symbols land in different lists. A recording
 * server that returns both abc and abcdef for every query shows that each name keeps only its own
 * symbols.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.ChooseByNameContributorEx2
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FindSymbolParameters
import dev.j_a.ide.lsp.features.definition.NavigationTest
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.recordingIde
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkspaceSymbolTest {
    /** What the popup of [contributors] lists for [pattern], as the IDE asks: the names, then the items of each name. */
    private fun TestIde.items(contributors: ExtensionPointName<ChooseByNameContributor>, pattern: String): List<String> {
        // The pattern serves as both the complete and the local pattern, searched in the project's
        // scope.
        val parameters = FindSymbolParameters(pattern, pattern, GlobalSearchScope.projectScope(project))
        // Only contributors of the Ex2 kind are asked; others add nothing.
        return contributors.extensionList.filterIsInstance<ChooseByNameContributorEx2>().flatMap { contributor ->
            val names = LinkedHashSet<String>().also { names -> contributor.processNames({ names += it; true }, parameters) }
            names.flatMap { name ->
                mutableListOf<String>().also { items ->
                    contributor.processElementsWithName(name, { items += "${it.name} ${it.presentation.getLocationString()}"; true }, parameters)
                }
            }
        }
    }

    @Test
    fun `J19 go to class lists the types the server finds, go to symbol the other symbols`() = TestIde(NavigationTest.FILES).use { ide ->
        ide.open("main.ts")
        ide.server()
        ide.assertDiagnostics("main.ts")
        // The class list holds only the type Square; squareOf shows up only in the symbol list
        // below.
        assertEquals(listOf("Square ${ide.folder.resolve("shapes.ts")}"), ide.items(ChooseByNameContributor.CLASS_EP_NAME, "square"))
        assertEquals(listOf("squareOf ${ide.folder.resolve("main.ts")}"), ide.items(ChooseByNameContributor.SYMBOL_EP_NAME, "square"))
    }

    @Test
    fun `each name the pattern matches lists only the symbols of that name`() {
        // Advertises workspace symbol support, so the contributors send requests to this server.
        val server = object : RecordingServer(features = { setWorkspaceSymbolProvider(true) }) {
            // Written by the test and read when the server answers a request.
            @Volatile
            var uri = ""

            override fun symbol(params: WorkspaceSymbolParams): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
                // Every query gets both names, at the same range of the file.
                val symbols = listOf("abc", "abcdef").map { SymbolInformation(it, SymbolKind.Function, Location(uri, Range(Position(0, 0), Position(0, 3)))) }
                return completedFuture(Either.forLeft(symbols))
            }
        }
        recordingIde(server).use { ide ->
            server.uri = server.next<DidOpenTextDocumentParams>().textDocument.uri
            val file = ide.folder.resolve("a.txt")
            // Each name lists one item: "abc" does not also list abcdef, though the server returns
            // both for it.
            assertEquals(listOf("abc $file", "abcdef $file"), ide.items(ChooseByNameContributor.SYMBOL_EP_NAME, "abc"))
        }
    }
}
