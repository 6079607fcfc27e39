/*
 * Checks completion from language servers: which items are offered, their order, filtering and
 * presentation, their documentation, and how they are inserted through text edits, snippets,
 * additional edits and commands. Two tests use the TypeScript server. The rest go through
 * recording(), which opens a.txt with one RecordingDescriptor and gives the test its
 * RecordingServer; the server's completions field sets what the next request gets. Each test calls
 * complete() to place the caret, invoke basic completion and get the popup, and then finishes an
 * item with a key. The presentation() helper renders an element so its item, tail and type texts
 * can be compared.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.documentation.QuickDocumentation
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedAction
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemDefaults
import org.eclipse.lsp4j.CompletionItemLabelDetails
import org.eclipse.lsp4j.CompletionItemTag
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InsertReplaceEdit
import org.eclipse.lsp4j.InsertTextFormat
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CompletionTest {
    @Test
    fun `J8 the server's items are offered, a snippet item is inserted, a trigger character opens completion`() =
        TestIde(mapOf("tsconfig.json" to "{}", "a.ts" to "interface Shape { area(scale: number): number; name: string }\nconst s: Shape = {\n  \n};\ns\n")).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            // The expected diagnostic shows that the server has checked the file before completion
            // is asked for.
            ide.assertDiagnostics("a.ts", "2:7 Type '{}' is missing the following properties from type 'Shape': area, name")

            // Offset 83 is 62 characters for the interface line, plus 19 for "const s: Shape = {"
            // and its newline, plus the two indent spaces, which leaves the caret at the end of
            // the blank member line.
            val lookup = complete(ide, editor, 83)!!
            // The second item, "area(scale)", is the method item whose snippet is inserted below.
            assertEquals(listOf("area", "area(scale)", "name"), lookup.items.map { it.presentation().let { p -> p.itemText + p.tailText.orEmpty() } })
            lookup.finishLookup('\n', lookup.items[1])
            // Only the text after the interface line is compared, and it shows the snippet
            // expanded into a method body.
            assertEquals("const s: Shape = {\n  area(scale) {\n      \n  },\n};\ns\n", editor.document.text.substringAfter("}\n"))
            // The indented line starts at 81; "  area(scale) {" and its newline fill 81 to 97, and
            // the six spaces of the body's indent bring the caret to 103.
            assertEquals(103, editor.caretModel.offset)

            // textLength - 1 is just after the final "s", before the last newline.
            editor.caretModel.moveToOffset(editor.document.textLength - 1)
            // "." is one of the server's trigger characters, so typing it opens the popup without
            // an explicit invocation.
            type(ide, editor, '.')
            val members = LookupManager.getActiveLookup(editor)!!
            assertEquals(listOf("area", "name"), members.items.map { it.lookupString })
            // items[1] is "name", the second member of the list checked above.
            members.finishLookup('\n', members.items[1])
            // Typing ";" closes the popup, so no lookup remains active.
            type(ide, editor, ';')
            assertNull(LookupManager.getActiveLookup(editor))
            assertEquals("s.name;\n", editor.document.text.substringAfterLast("};\n"))
        }

    @Test
    fun `J8 the documentation of an item is resolved from the server and rendered from markdown`() =
        TestIde(mapOf("tsconfig.json" to "{}", "a.ts" to "interface Shape {\n  /** The area, **scaled**. */\n  area(): number;\n}\ndeclare const s: Shape;\ns.\n")).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            ide.assertDiagnostics("a.ts", "6:3 Identifier expected.")

            // textLength - 1 is right after "s.", where the members of Shape are offered.
            val area = complete(ide, editor, editor.document.textLength - 1)!!.items.single { it.lookupString == "area" }
            // The doc comment's **scaled** comes back as markdown and is shown as a strong
            // element.
            assertEquals("<p>The area, <strong>scaled</strong>.</p>", QuickDocumentation.show(area))
        }

    @Test
    fun `items are ordered by sort text then label, filtered by the typed prefix, and show details and deprecation`() = recording("ab") { ide, editor, server ->
        server.completions = CompletionList(listOf(
            item("abz") { sortText = "b" },
            item("abc") { sortText = "b"; detail = "String"; labelDetails = CompletionItemLabelDetails().apply { detail = "(x)"; description = "mod" } },
            item("other") { sortText = "a"; filterText = "ab-other" },
            item("zz") { sortText = "a" },
            item("abd") { sortText = "c"; tags = listOf(CompletionItemTag.Deprecated) },
            item("abe") { sortText = "c"; deprecated = true },
            // without sort text, sorted by its label
            item("abf"),
        ))
        // Each shown item is its item text and tail, then its type text, then "deprecated" when it
        // is struck out; absent parts are dropped by listOfNotNull. With prefix "ab", "zz" is
        // filtered out, while "other" stays because its filter text starts with "ab". Sort text
        // "a" comes first, "abf" sorts by its own label before "b", ties fall to the label ("abc"
        // before "abz"), and both the Deprecated tag and the deprecated flag strike an item out.
        val shown = complete(ide, editor, 2)!!.items.map { it.presentation() }
            .map { listOfNotNull(it.itemText + it.tailText.orEmpty(), it.typeText, "deprecated".takeIf { _ -> it.isStrikeout }).joinToString(" ") }
        assertEquals(listOf("other", "abf", "abc(x) mod String", "abz", "abd deprecated", "abe deprecated"), shown)
    }

    @Test
    fun `an automatic popup after one of the server's trigger characters names it, any other completion is invoked`() = recording("a.b") { ide, editor, server ->
        for ((offset, expected) in listOf(2 to "TriggerCharacter .", 3 to "Invoked null")) {
            editor.caretModel.moveToOffset(offset)
            // autopopup = true makes this an automatic completion rather than an explicit one.
            CodeCompletionHandlerBase(CompletionType.BASIC, autopopup = true).invokeCompletion(ide.project, editor)
            assertEquals(expected, server.next<CompletionParams>().context.let { "${it.triggerKind} ${it.triggerCharacter}" })
        }
    }

    @Test
    fun `an item replaces its edit's range, the insert part with Enter and the replace part with Tab, else the typed prefix`() =
        recording("foo.barBaz") { ide, editor, server ->
            fun range(start: Int, end: Int) = Range(Position(0, start), Position(0, end))
            // On "foo.barBaz" with the caret at 7, the insert range 4..7 covers "bar" and the
            // replace range 4..10 covers "barBaz". The additional edit puts "// " at the start of
            // the line.
            val insertReplace = item("barQux") {
                setTextEdit(Either.forRight(InsertReplaceEdit("barQux", range(4, 7), range(4, 10))))
                additionalTextEdits = listOf(TextEdit(range(0, 0), "// "))
            }
            // The item has only edit text, so it takes the list's default edit range 4..10 and
            // replaces "barBaz" with "bar()".
            val defaultRange = CompletionList(false, listOf(item("bar") { textEditText = "bar()" })).apply {
                itemDefaults = CompletionItemDefaults().apply { editRange = Either.forLeft(range(4, 10)) }
            }
            // Enter replaces only "bar" and keeps "Baz", while Tab replaces "barBaz". An item with
            // no edit replaces the typed prefix "bar", which leaves "Baz" in place.
            for ((list, key, expected) in listOf(
                Triple(CompletionList(listOf(insertReplace)), '\n', "// foo.barQuxBaz"),
                Triple(CompletionList(listOf(insertReplace)), '\t', "// foo.barQux"),
                Triple(defaultRange, '\n', "foo.bar()"),
                Triple(CompletionList(listOf(item("barQux"))), '\n', "foo.barQuxBaz"),
            )) {
                // Each round starts from the same text, because the previous round changed the
                // document.
                WriteCommandAction.runWriteCommandAction(ide.project, "Reset", null, { editor.document.setText("foo.barBaz") })
                server.completions = list
                val lookup = complete(ide, editor, 7)!!
                // Every list here holds one item, so single() picks the item that was offered.
                lookup.finishLookup(key, lookup.items.single())
                assertEquals(expected, editor.document.text)
            }
        }

    @Test
    fun `snippet forms become the template's text`() = recording("") { ide, editor, server ->
        val snippet = "\${1:one} \${2} \${3|x,y|} \${4:a \${5:b}} \\\$x \\} \$1 \$UNKNOWN \$OTHER \${UNKNOWN:def} " +
            "\${TM_FILENAME/(.*)\\.TXT/\${1:/upcase}-\${2:+two}\${1:?yes:no}/i}\$0 end"
        server.completions = CompletionList(listOf(item("s") {
            insertTextFormat = InsertTextFormat.Snippet
            setTextEdit(Either.forLeft(TextEdit(Range(Position(0, 0), Position(0, 0)), snippet)))
        }))
        val lookup = complete(ide, editor, 0)!!
        lookup.finishLookup('\n', lookup.items.single())
        assertEquals("one  x a b \$x } one UNKNOWN OTHER def A-yes end", editor.document.text)
        // $0 sits before " end", so the caret ends four characters before the end of the text.
        assertEquals(editor.document.textLength - 4, editor.caretModel.offset)
    }

    @Test
    fun `snippet variables take the insertion's values, then the additional edits and the item's command follow`() =
        recording("alpha beta\nx fooword") { ide, editor, server ->
            val names = listOf("SELECTED_TEXT", "CURRENT_LINE", "CURRENT_WORD", "LINE_INDEX", "LINE_NUMBER", "FILENAME", "FILENAME_BASE", "DIRECTORY", "FILEPATH")
            server.completions = CompletionList(listOf(item("foo") {
                insertTextFormat = InsertTextFormat.Snippet
                setTextEdit(Either.forLeft(TextEdit(Range(Position(1, 2), Position(1, 5)), names.joinToString("|") { "\$TM_$it" })))
                additionalTextEdits = listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "// top\n"))
                command = Command("Run", "run")
            }))
            // Selects "alpha", which becomes the value of TM_SELECTED_TEXT.
            editor.selectionModel.setSelection(0, 5)
            // "alpha beta\n" is 11 characters and "x foo" takes five more, so offset 16 is right
            // after "foo".
            val lookup = complete(ide, editor, 16)!!
            lookup.finishLookup('\n', lookup.items.single())
            val folder = ide.folder.toString()
            // The current line reads "x word" with "foo" taken out, and the word is "word". The
            // line index 1 and line number 2 are taken before the "// top" edit adds a line above.
            assertEquals("// top\nalpha beta\nx alpha|x word|word|1|2|a.txt|a|$folder|$folder/a.txtword", editor.document.text)
            // The item's command is sent to the server after insertion, as an executeCommand
            // request.
            assertEquals("run", server.next<ExecuteCommandParams>().command)
        }
}

/** Types [c] at the caret and waits for the completion popup it may open. */
private fun type(ide: TestIde, editor: Editor, c: Char) {
    TypedAction.getInstance().actionPerformed(editor, c)
    // Waits up to 30 seconds for the scheduled popup, so the caller can read the active lookup
    // right away.
    AutoPopupController.getInstance(ide.project).waitForDelayedActions(30, TimeUnit.SECONDS)
}

/** Basic completion at [offset] of [editor], as Ctrl+Space asks for it: the popup, null where none shows. */
fun complete(ide: TestIde, editor: Editor, offset: Int): Lookup? {
    editor.caretModel.moveToOffset(offset)
    // Without the autopopup flag, this is an explicit invocation, reported to the server as
    // Invoked.
    CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(ide.project, editor)
    return LookupManager.getActiveLookup(editor)
}

/**
 * Fills a fresh presentation with the element's rendering, which gives item, tail and type texts
 * and the strikeout flag.
 */
fun LookupElement.presentation(): LookupElementPresentation = LookupElementPresentation().also(::renderElement)

/** The stand-in IDE on [text] in `a.txt`, opened in an editor, with the recording server started for it. */
private fun recording(text: String, test: (TestIde, Editor, RecordingServer) -> Unit) {
    val support = TestSupport { listOf(RecordingDescriptor(it)) }
    TestIde(mapOf("a.txt" to text), support).use { ide ->
        val editor = ide.open("a.txt")
        ide.server()
        // recording() makes exactly one descriptor, so single() finds it, and the server it
        // created is the one the test drives.
        test(ide, editor, (support.descriptors.single() as RecordingDescriptor).server)
    }
}

/**
 * Builds a completion item with the given label, then applies init to set its other fields.
 */
private fun item(label: String, init: CompletionItem.() -> Unit = {}) = CompletionItem(label).apply(init)
