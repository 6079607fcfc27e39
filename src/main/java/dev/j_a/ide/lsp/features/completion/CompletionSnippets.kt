/*
 * Turns an LSP completion snippet into an IntelliJ live template. The snippet text is parsed with
 * the ANTLR snippet grammar. translateSnippet then walks the parse tree depth-first and appends
 * text segments, variable segments and the end marker to the template in source order. During the
 * walk, every variable definition is collected in one insertion-ordered map that all helpers
 * share. Only after the walk are the variables sorted and added, so tab order follows the tabstop
 * numbers rather than where each stop appears. Variables such as TM_FILENAME are resolved through
 * a VariableValueProvider, and regex transforms on them are evaluated here.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.Result
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.ConstantNode
import com.intellij.codeInsight.template.impl.Variable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil

import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.snippets.grammar.SnippetLexer
import dev.j_a.ide.lsp.snippets.grammar.SnippetParser

import java.util.LinkedHashMap
import java.util.regex.PatternSyntaxException

import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.tree.ErrorNode
import org.antlr.v4.runtime.tree.ParseTree
import org.antlr.v4.runtime.tree.RuleNode
import org.antlr.v4.runtime.tree.TerminalNode
import org.antlr.v4.runtime.tree.Tree
import org.antlr.v4.runtime.tree.Trees

object CompletionSnippets {

    const val TM_SELECTED_TEXT = "TM_SELECTED_TEXT"
    const val TM_CURRENT_LINE = "TM_CURRENT_LINE"
    const val TM_CURRENT_WORD = "TM_CURRENT_WORD"
    const val TM_LINE_INDEX = "TM_LINE_INDEX"
    const val TM_LINE_NUMBER = "TM_LINE_NUMBER"
    const val TM_FILENAME = "TM_FILENAME"
    const val TM_FILENAME_BASE = "TM_FILENAME_BASE"
    const val TM_DIRECTORY = "TM_DIRECTORY"
    const val TM_FILEPATH = "TM_FILEPATH"

    /**
     * Only variables with these names count as placeholders when containsNestedPlaceholders
     * inspects a default or placeholder value; any other variable name is treated as plain content
     * there.
     */
    internal val knownVariableNames = setOf(
        TM_SELECTED_TEXT,
        TM_CURRENT_LINE,
        TM_CURRENT_WORD,
        TM_LINE_INDEX,
        TM_LINE_NUMBER,
        TM_FILENAME,
        TM_FILENAME_BASE,
        TM_DIRECTORY,
        TM_FILEPATH
    )

    /**
     * Returning null means the name could not be resolved; translateSnippet then falls back to the
     * default value or to an editable placeholder.
     */
    fun interface VariableValueProvider {
        fun getValue(variableName: String): String?
    }

    fun convertSnippetToTemplate(
        project: Project,
        snippetText: String,
        variableProvider: VariableValueProvider
    ): Template? {
        // The lexer, token stream and parser are built fresh for each call, so nothing carries
        // over between conversions.
        val parser = SnippetParser(CommonTokenStream(SnippetLexer(CharStreams.fromString(snippetText))))
        val snippetAST = parser.top()
        // A syntax error anywhere in the tree rejects the whole snippet, and the caller gets null
        // instead of a partial template.
        if (snippetAST == null || containsErrorElement(snippetAST)) {
            lspClientLogger.warn("Failed to parse LSP completion snippet text: $snippetText")
            return null
        }
        // Key and group are left empty, and reformatting is turned off so the inserted text keeps
        // the snippet's own whitespace.
        val template = TemplateManager.getInstance(project).createTemplate("", "").apply {
            isToReformat = false
        }
        // Insertion order matters here because it decides the final order of variables whose sort
        // keys compare equal.
        val variables = LinkedHashMap<String, Variable>()
        translateSnippet(snippetAST, template, variables, variableProvider)

        // Variables are added only after the whole tree has been translated, in the tab order
        // given by sortedVariables.
        for (variable in sortedVariables(variables.values)) {
            template.addVariable(variable)
        }
        return template
    }

    /**
     * Orders positive numeric names ascending, then "0", then non-numeric names. sortedWith is
     * stable, so names that compare equal keep their map insertion order. Example: "x", "2", "0",
     * "1" become "1", "2", "0", "x".
     */
    private fun sortedVariables(variables: Collection<Variable>) =
        variables.sortedWith { o1, o2 ->
            val number1 = o1.name.toIntOrNull()
            val number2 = o2.name.toIntOrNull()
            if (number1 == number2) {
                0
            } else if (number1 == null) {
                1
            } else if (number2 == null) {
                -1
            } else if (number1 == 0) {
                1
            } else if (number2 == 0) {
                -1
            } else {
                number1 - number2
            }
        }

    /**
     * Dispatches on the node type and appends the matching segments to the template. Any other
     * rule node is descended into through translateChildNodes, which calls back here for each
     * child, so the tree is covered in source order.
     */
    private fun translateSnippet(
        tree: ParseTree,
        template: Template,
        alreadyRegisteredVariables: MutableMap<String, Variable>,
        variableValueProvider: VariableValueProvider
    ) {
        when (tree) {
            is SnippetParser.ChoiceContext -> {
                // The choice becomes a stop-at variable with no fixed result, whose lookup list
                // offers each unescaped option; for example, ${1|a,b|} offers "a" and "b".
                val name = tree.name.text
                assert(name.isNotBlank())
                val suggestions =
                    tree.items.TEXT().map { unescapeSnippetText(it.text) }

                registerVariable(
                    template,
                    alreadyRegisteredVariables,
                    Variable(name, ConstantNode(null as Result?).withLookupStrings(suggestions), null, true, false)
                )
            }

            is SnippetParser.TabstopContext -> {
                // Tabstop $0 is a special position. It is the final cursor position! The user jumps to the end with the TAB key.
                // If you create "$0" with an expression "Variable(name, expression, null, true)" a segment is added to the
                // "template" with "template.addVariableSegment(name)". This segment will be a stop! The user can stop at "$0" unfortunately!!!
                // This has to be avoided! There is a special method "addEndVariable".
                val name = tree.INT().text
                assert(name.isNotEmpty())
                if (name == "0") {
                    template.addEndVariable()
                } else {
                    registerVariable(template, alreadyRegisteredVariables, Variable(name, null, null, true, false))
                }
            }

            is SnippetParser.PlaceholderContext -> {
                val name = tree.name.text
                assert(name.isNotEmpty())
                if (name == "0") {
                    // Tabstop $0 is a special position. It is the final cursor position! The user jumps to the end with the TAB key.
                    // If you create "$0" with an expression "Variable(name, expression, null, true)" a segment is added to the
                    // "template" with "template.addVariableSegment(name)". This segment will be a stop! The user can stop at "$0" unfortunately!!!
                    // This has to be avoided! There is a special method "addEndVariable".
                    template.addEndVariable()
                } else if (containsNestedPlaceholders(tree.value)) {
                    // A value holding tabstops, placeholders, choices or known variables is split
                    // into several variables by processNestedElements instead of becoming a single
                    // constant.
                    processNestedElements(tree.value, template, alreadyRegisteredVariables, variableValueProvider, name)
                } else if (tree.value != null) {
                    // A plain value's raw text becomes the variable's initial content.
                    registerVariable(
                        template,
                        alreadyRegisteredVariables,
                        Variable(name, ConstantNode(tree.value.text), null, true, false)
                    )
                } else {
                    // With no value, the placeholder becomes an empty stop, the same as a bare
                    // tabstop.
                    registerVariable(template, alreadyRegisteredVariables, Variable(name, null, null, true, false))
                }
            }

            is SnippetParser.VariableContext -> {
                val name = tree.name.text
                assert(name.isNotEmpty())
                // The value is resolved once, up front, and is shared by the transform branch and
                // the plain branches.
                val value = variableValueProvider.getValue(name)
                if (tree.SLASH().isNotEmpty()) {
                    val pattern = tree.regexp_pattern?.text
                    val replacement = tree.regexp_replacement()
                    val options = tree.regexp_options?.text
                    val newValue = if (pattern != null && replacement != null) {
                        // A missing value is transformed as the empty string. If the transform
                        // returns null, for example because of a bad pattern, the untransformed
                        // value is used instead.
                        evaluateVariableRegExp(value ?: "", pattern, replacement, options) ?: value
                    } else {
                        value
                    }

                    // When the value is neither resolved nor transformable, the user gets an
                    // editable stop pre-filled with the variable's name.
                    if (newValue == null) {
                        registerAnonymousVariable(template, alreadyRegisteredVariables, ConstantNode(name))
                    } else {
                        template.addTextSegment(newValue)
                    }
                } else if (value != null) {
                    // A resolved value is inserted as fixed text, not as a stop.
                    template.addTextSegment(value)
                } else if (containsNestedPlaceholders(tree.default_value)) {
                    // An unresolved variable whose default holds placeholders has that default
                    // split into variables, named after this variable.
                    processNestedElements(tree.default_value, template, alreadyRegisteredVariables, variableValueProvider, name)
                } else if (tree.default_value != null) {
                    // An unresolved variable with a plain default inserts the default's raw text
                    // as fixed text.
                    template.addTextSegment(tree.default_value.text)
                } else {
                    registerAnonymousVariable(template, alreadyRegisteredVariables, ConstantNode(name))
                }
            }

            is TerminalNode -> {
                // Only TEXT, ESC and INT tokens produce output; any other token type is logged at
                // debug level and dropped.
                when (tree.symbol.type) {
                    SnippetLexer.TEXT -> {
                        // Copied as-is into the template.
                        template.addTextSegment(tree.text)
                    }

                    SnippetLexer.ESC -> {
                        // Double dollar is a template escaped dollar: $ -> $$
                        // The escaped characters of lsp snippets should not end up in intellij's templates.
                        template.addTextSegment(escapeForTemplate(unescapeSnippetText(tree.text)))
                    }

                    SnippetLexer.INT -> {
                        // Registered as a template variable named after the token text.
                        registerVariable(template, alreadyRegisteredVariables, Variable(tree.text, null, null, true))
                    }

                    else -> {
                        lspClientLogger.debug("Unknown terminal node " + SnippetLexer.VOCABULARY.getDisplayName(tree.symbol.type))
                    }
                }
            }

            else -> translateChildNodes(tree, template, alreadyRegisteredVariables, variableValueProvider)
        }
    }

    /**
     * Builds the transformed string from the first match only. Format references in the
     * replacement are resolved against that match, and every other replacement child is appended
     * as its raw text. Example: value "Main.kt", pattern "(.*)\.kt" and replacement "$1Test" give
     * "MainTest".
     */
    private fun evaluateVariableRegExp(
        resolvedValue: String,
        patternString: String?,
        replacement: SnippetParser.Regexp_replacementContext,
        regexpOptions: String?
    ): String? {
        if (patternString == null) {
            return null
        }
        // Only i, m and s are mapped; any other option letter is dropped, so "ig" gives just
        // IGNORE_CASE.
        val options: Set<RegexOption> = if (regexpOptions != null) {
            regexpOptions.toCharArray().map { o ->
                when (o) {
                    'i' -> RegexOption.IGNORE_CASE
                    'm' -> RegexOption.MULTILINE
                    's' -> RegexOption.DOT_MATCHES_ALL
                    else -> null
                }
            }.filterNotNull().toSet()
        } else {
            emptySet()
        }
        val pattern = try {
            // An invalid pattern returns null, which the caller treats as keeping the
            // untransformed value.
            Regex(patternString, options)
        } catch (ignore: PatternSyntaxException) {
            return null
        }
        // When nothing matches, patternMatch is null and each format sees a null group. Plain
        // references then drop out, and conditional ones take their else branch or yield "".
        val patternMatch = pattern.find(resolvedValue)
        val sb = StringBuilder()
        for (i in 0..<replacement.childCount) {
            val c = replacement.getChild(i)
            if (c is SnippetParser.FormatContext) {
                processPatternMatchFormat(patternMatch, c)?.let { sb.append(it) }
            } else {
                assert(hasStaticValue(c))
                sb.append(c.text)
            }
        }
        return sb.toString()
    }

    private fun processPatternMatchFormat(patternMatch: MatchResult?, formatContext: SnippetParser.FormatContext): String? {
        // groupValue is null only when there is no match or the index is past the last group, with
        // group 0 being the whole match. Under Kotlin's groupValues, a group that took no part in
        // the match gives "", not null.
        val groupIndex = formatContext.INT().text.toInt()
        val groupValue = patternMatch?.groupValues?.getOrNull(groupIndex)
        // A modifier transforms the group text. An unknown modifier is logged as an error and
        // falls through to return the raw group value.
        if (formatContext.modifier != null) {
            when (formatContext.modifier.text) {
                "/upcase" -> {
                    return groupValue?.uppercase()
                }

                "/downcase" -> {
                    return groupValue?.lowercase()
                }

                "/capitalize" -> {
                    return groupValue?.let { StringUtil.capitalizeWords(it, true) }
                }

                else -> {
                    lspClientLogger.error("Unknown pattern match modifier " + formatContext.modifier.text)
                }
            }
        } else {
            // :+ yields the if text when the group exists, and "" otherwise.
            if (formatContext.FORMAT_COLON_PLUS() != null) {
                if (groupValue != null) {
                    return formatContext.if_?.text
                }
                return ""
            }
            // :- yields the else text only when the group is missing, and "" otherwise.
            if (formatContext.FORMAT_COLON_MINUS() != null) {
                if (groupValue == null) {
                    return formatContext.else_?.text
                }
                return ""
            }
            if (formatContext.FORMAT_COLON_QMARK() != null) {
                // ? chooses between the if text and the else text depending on whether the group
                // exists.
                return if (groupValue == null) formatContext.else_?.text else formatContext.if_?.text
            }
        }
        // A plain reference returns the group text itself; null means nothing is appended.
        return groupValue
    }

    private fun translateChildNodes(
        tree: ParseTree,
        template: Template,
        alreadyRegisteredVariables: MutableMap<String, Variable>,
        variableProvider: VariableValueProvider
    ) {
        // Children are visited left to right, so segments keep their source order.
        for (i in 0..<tree.childCount) {
            translateSnippet(tree.getChild(i), template, alreadyRegisteredVariables, variableProvider)
        }
    }

    /**
     * True when at least one direct child contains no placeholder. A node with no children, such
     * as a single token, yields false, and so does any Tree that is not a ParseTree.
     */
    private fun hasStaticValue(tree: Tree): Boolean {
        if (tree !is ParseTree) {
            return false
        }
        for (i in 0..<tree.childCount) {
            if (!containsNestedPlaceholders(tree.getChild(i))) {
                return true
            }
        }
        return false
    }

    private fun containsNestedPlaceholders(tree: Tree?): Boolean {
        if (tree == null) {
            return false
        }
        // The search covers the node itself and its whole subtree.
        return Trees.findNodeSuchThat(tree) {
            when (it) {
                is SnippetParser.TabstopContext,
                is SnippetParser.PlaceholderContext,
                is SnippetParser.ChoiceContext -> true

                is SnippetParser.VariableContext -> knownVariableNames.contains(it.name.text)
                else -> false
            }
        } != null
    }

    private fun containsErrorElement(tree: Tree) =
        Trees.findNodeSuchThat(tree) { it is ErrorNode } != null

    /**
     * Stops at the first child for which childBlock returns false and then reports false. A Tree
     * that is not a ParseTree counts as having no children and reports true.
     */
    private fun processChildren(tree: Tree, childBlock: (tree: ParseTree) -> Boolean): Boolean {
        if (tree !is ParseTree) {
            return true
        }
        for (i in 0..<tree.childCount) {
            if (!childBlock(tree.getChild(i))) {
                return false
            }
        }
        return true
    }

    private fun escapeForTemplate(text: String): String =
        text.replace("\$", "$\$")

    /**
     * Removes backslash escapes before $, } and \, one character at a time; for example, "\$5"
     * becomes "$5".
     */
    private fun unescapeSnippetText(text: String): String {
        var result = text
        for (c in charArrayOf('$', '}', '\\')) {
            result = StringUtil.unescapeChar(result, c)
        }
        return result
    }

    private fun registerVariable(
        template: Template,
        alreadyRegisteredVariables: MutableMap<String, Variable>,
        variable: Variable
    ) {
        val name = variable.name
        // A segment is appended on every call, so a name used twice yields two segments of the
        // same variable. Only the first definition's expression is kept, and later definitions
        // just log a warning.
        template.addVariableSegment(name)
        if (!alreadyRegisteredVariables.containsKey(name)) {
            alreadyRegisteredVariables[name] = variable
        } else {
            lspClientLogger.warn("multiple variable definitions in completion snippets with values is undefined")
        }
    }

    private fun registerAnonymousVariable(
        template: Template,
        alreadyRegisteredVariables: MutableMap<String, Variable>,
        expression: Expression
    ) {
        // The name is built from the count of variables registered so far, so that it is new.
        registerVariable(
            template,
            alreadyRegisteredVariables,
            Variable("__Variable" + alreadyRegisteredVariables.size, expression, null, true, false)
        )
    }

    /**
     * Each child with static content becomes its own constant variable, named parentName for index
     * 0 and parentName_1, parentName_2 and so on after that; other children are translated
     * normally. Example: with parent "1" and two static children, the variables are "1" and "1_1".
     * Because "1_1" is not numeric, it sorts after all numbered stops.
     */
    private fun processNestedElements(
        tree: RuleNode,
        template: Template,
        alreadyRegisteredVariables: MutableMap<String, Variable>,
        variableValueProvider: VariableValueProvider,
        parentName: String,
        withIndex: Int = 0
    ) {
        var variableIndex = withIndex
        processChildren(tree) { child ->
            if (hasStaticValue(child)) {
                // The value is the child's whole text, including any nested syntax inside it.
                val name = if (variableIndex == 0) parentName else parentName + "_" + variableIndex
                registerVariable(
                    template,
                    alreadyRegisteredVariables, Variable(name, ConstantNode(child.text), null, true, false)
                )
                variableIndex++
            } else {
                // Only this child's own children are translated, not the child node itself.
                translateChildNodes(child, template, alreadyRegisteredVariables, variableValueProvider)
            }
            // The block always returns true, so every child is visited.
            true
        }
    }
}
