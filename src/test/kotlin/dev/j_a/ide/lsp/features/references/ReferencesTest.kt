/*
 * Tests Find Usages as invoked through its shortcut. Against a real TypeScript server, the usage
 * view lists each reference of a definition across files, with a 1-based line:column and a usage
 * type. Against a recording server, a word with no definition is searched by its text. The
 * unsorted references that server returns come back sorted, and the include-declaration flag
 * follows what the caller asks. The companion's files are shared with the rename tests.
 */
package dev.j_a.ide.lsp.features.references

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.usages.UsageViewManager
import dev.j_a.ide.lsp.features.references.usage.LanguageServerReferencesSearch
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Find Usages, as the user presses its shortcut. */
class ReferencesTest {
    @Test
    fun `J14 find usages lists the references of the definition in every file, with their place and type`() = TestIde(FILES).use { ide ->
        ide.open("util.ts")
        val editor = ide.open("app.ts")
        ide.assertDiagnostics("app.ts")
        editor.caretModel.moveToOffset(APP.lastIndexOf("greet"))
        ActionManager.getInstance().pressShortcutOf("FindUsages", editor)
        val view = UsageViewManager.getInstance(ide.project).selectedUsageView!!
        assertEquals("Usages of symbol greet", view.title)
        // Columns are 1-based: "greet" starts at index 9 of the import line, shown as 1:10. The
        // definition in util.ts is not among the entries.
        assertEquals(listOf("app.ts 1:10 Reference", "app.ts 3:15 Reference", "app.ts 4:11 Reference", "index.ts 1:10 Reference"), view.entries)
    }

    @Test
    fun `a word without a definition is searched as a symbol, references come sorted, the declaration left out or included as asked`() {
        // the server answers the references out of order
        val server = RecordingServer().apply {
            // With no definition, the search falls back to the word under the caret, and the title
            // names "abc" rather than a symbol.
            definition = { emptyList() }
            // Answers the offsets 8 and 0 in that order, each a three-character range of the
            // requested file.
            references = { params -> listOf(8, 0).map { Location(params.textDocument.uri, Range(Position(0, it), Position(0, it + 3))) } }
        }
        TestIde(mapOf("a.txt" to "abc def abc"), TestSupport { listOf(RecordingDescriptor(it, server)) }).use { ide ->
            val editor = ide.open("a.txt")
            // Waiting for didOpen ensures the server has the file before the search runs.
            server.next<DidOpenTextDocumentParams>()
            ActionManager.getInstance().pressShortcutOf("FindUsages", editor)
            val view = UsageViewManager.getInstance(ide.project).selectedUsageView!!
            // Offsets 0 and 8 show as columns 1 and 9, sorted even though the server sent 8 first.
            assertEquals("Usages of abc" to listOf("a.txt 1:1 Reference", "a.txt 1:9 Reference"), view.title to view.entries)
            // The shortcut's search leaves the declaration out.
            assertEquals(false, server.next<ReferenceParams>().context.isIncludeDeclaration)

            val found = ArrayList<Int>()
            // Calls the search directly at offset 0, with the declaration included, and collects
            // each reference's start offset.
            runBlocking { LanguageServerReferencesSearch.processReferences(ide.project, ide.file("a.txt"), 0, true) { _, _, range -> found.add(range.startOffset) } }
            assertEquals(listOf(0, 8), found)
            assertEquals(true, server.next<ReferenceParams>().context.isIncludeDeclaration)
        }
    }

    companion object {
        /**
         * UTIL declares greet once; APP imports it and calls it twice, and index.ts re-exports it,
         * which gives the four usages above.
         */
        val UTIL = "export function greet(name: string): string {\n  return \"Hello \" + name;\n}\n"
        val APP = "import { greet } from './util';\n\nlet message = greet(\"a\");\nmessage = greet(\"b\");\nconsole.log(message);\n"
        val FILES = mapOf("tsconfig.json" to "{}", "util.ts" to UTIL, "app.ts" to APP, "index.ts" to "export { greet } from './util';\n")
    }
}
