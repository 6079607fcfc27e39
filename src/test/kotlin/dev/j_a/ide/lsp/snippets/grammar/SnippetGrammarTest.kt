/*
 * Parses snippet text with the generated SnippetLexer and SnippetParser and checks the resulting
 * trees. The tests cover text and escape tokens, tabstops, nested placeholders, choices, variables
 * with defaults, regex transforms with formats, and error nodes for broken input.
 */
package dev.j_a.ide.lsp.snippets.grammar

import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.tree.ErrorNode
import org.antlr.v4.runtime.tree.ParseTree
import org.antlr.v4.runtime.tree.TerminalNode
import org.antlr.v4.runtime.tree.Trees
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SnippetGrammarTest {

    private fun parse(snippet: String): SnippetParser.TopContext =
        SnippetParser(CommonTokenStream(SnippetLexer(CharStreams.fromString(snippet)))).top()

    /**
     * The parser recovers from errors and leaves ErrorNode entries in the tree, so errors are
     * found by searching the tree.
     */
    private fun hasErrors(tree: ParseTree) = Trees.findNodeSuchThat(tree) { it is ErrorNode } != null

    /**
     * Fails on any error node, naming the snippet, and returns every descendant of type T, parents
     * before children.
     */
    private inline fun <reified T : ParseTree> parseAndFind(snippet: String): List<T> {
        val tree = parse(snippet)
        assertTrue(!hasErrors(tree), snippet)
        return Trees.descendants(tree).filterIsInstance<T>()
    }

    @Test
    fun topLevelTextIsPlainOrEscapedTokens() {
        assertEquals(6, SnippetLexer.INT)
        // The snippet is a}b\$c\\. A lone } stays plain text at top level, while \$ and \\ each
        // become an escape token.
        val tokens = parseAndFind<TerminalNode>("a}b\\\$c\\\\").map { it.symbol.type to it.text }
        assertEquals(listOf(1 to "a}b", 4 to "\\\$", 1 to "c", 4 to "\\\\", -1 to "<EOF>"), tokens)
    }

    @Test
    fun tabstops() {
        assertEquals(listOf("1", "0"), parseAndFind<SnippetParser.TabstopContext>("\$1 \${0}").map { it.INT().text })
    }

    @Test
    fun placeholderWrapsEachNestedElement() {
        val outer = parseAndFind<SnippetParser.PlaceholderContext>("\${1:foo \${2:bar} b\\}az}").first()
        assertEquals("1", outer.name.text)
        // Each element of the value is wrapped in an AnyContext.
        val children = outer.value.children.map { (it as SnippetParser.AnyContext).getChild(0) }
        assertEquals(listOf("foo ", "\${2:bar}", " b\\}az"), children.map { it.text })
        assertTrue(children[1] is SnippetParser.PlaceholderContext)
        assertEquals("", parseAndFind<SnippetParser.PlaceholderContext>("\${1:}").single().value.text)
    }

    @Test
    fun choice() {
        // The escaped comma keeps b\,c as one item, backslash included.
        val choice = parseAndFind<SnippetParser.ChoiceContext>("\${1|a,b\\,c|}").single()
        assertEquals("1", choice.name.text)
        assertEquals(listOf("a", "b\\,c"), choice.items.TEXT().map { it.text })
    }

    @Test
    fun variables() {
        // The variable inside Y's default is found too, while $1 there is a tabstop, not a
        // variable.
        val variables = parseAndFind<SnippetParser.VariableContext>("\$TM_FILENAME \${X} \${Y:\$TM_LINE_INDEX \$1}")
        assertEquals(listOf("TM_FILENAME", "X", "Y", "TM_LINE_INDEX"), variables.map { it.name.text })
        assertTrue(variables.all { it.SLASH().isEmpty() })
        assertNull(variables[1].default_value)
        assertEquals("\$TM_LINE_INDEX \$1", variables[2].default_value.text)
    }

    @Test
    fun transformWithFormats() {
        val variable = parseAndFind<SnippetParser.VariableContext>(
            "\${TM_FILENAME/(.*)\\.k\\/t/\$1-\${2:/upcase}\${1:+yes}\${1:-no}\${1:?a:b}/gi}"
        ).single()
        // Three slashes split the pattern, the replacement and the options; the escaped slash in
        // the pattern does not count.
        assertEquals(3, variable.SLASH().size)
        assertEquals("(.*)\\.k\\/t", variable.regexp_pattern.text)
        assertEquals("gi", variable.regexp_options.text)
        // parts[1] is the - text that follows $1.
        val parts = variable.regexp_replacement().children
        assertTrue(parts[1] is SnippetParser.Format_textContext)
        val formats = parts.filterIsInstance<SnippetParser.FormatContext>()
        // The five formats are $1, ${2:/upcase}, ${1:+yes}, ${1:-no} and ${1:?a:b}.
        assertEquals(listOf("1", "2", "1", "1", "1"), formats.map { it.INT().text })
        assertEquals("/upcase", formats[1].modifier.text)
        assertEquals("yes", formats[2].if_.text)
        assertNotNull(formats[2].FORMAT_COLON_PLUS())
        assertEquals("no", formats[3].else_.text)
        assertNotNull(formats[3].FORMAT_COLON_MINUS())
        assertEquals(listOf("a", "b"), listOf(formats[4].if_.text, formats[4].else_.text))
        assertNotNull(formats[4].FORMAT_COLON_QMARK())
        // Empty options leave regexp_options null rather than empty.
        assertNull(parseAndFind<SnippetParser.VariableContext>("\${X/a//}").single().regexp_options)
    }

    @Test
    fun malformedSnippetsGiveErrorNodes() {
        // An unclosed placeholder and a lone $ each yield an error node.
        assertTrue(hasErrors(parse("\${1:foo")))
        assertTrue(hasErrors(parse("a \$ b")))
    }
}
