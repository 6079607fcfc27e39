package dev.j_a.ide.lsp.api.features.semanticToken

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as Colors
import com.intellij.openapi.editor.colors.TextAttributesKey
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier

/** How the semantic tokens of a server are highlighted. */
open class SemanticHighlightingClientSupport {
    /**
     * The text attributes of a token of [type] with [modifiers]: a key of its own, `LSP.<type>` followed by the
     * modifiers (so that a colour scheme can style it), which falls back on the IDE's default colours for that kind
     * of symbol. Null, for a type the IDE has no colours for, leaves the token unhighlighted.
     */
    open fun findTextAttributesWithModifiers(type: String, modifiers: Set<SemanticTokenModifier>): TextAttributesKey? {
        // A type without default colours gets no key at all, so no colour scheme can style it
        // either.
        val fallback = defaultTextAttributes(type, modifiers) ?: return null
        // Modifiers are sorted in declaration order, so one set always makes one key: "variable"
        // with static and readonly gives `LSP.variable.readonly.static`.
        return TextAttributesKey.createTextAttributesKey((listOf("LSP", type) + modifiers.sorted().map { it.value }).joinToString("."), fallback)
    }

    private fun defaultTextAttributes(type: String, modifiers: Set<SemanticTokenModifier>): TextAttributesKey? {
        // Static only matters for properties, events and methods below.
        val static = SemanticTokenModifier.Static in modifiers
        // Types match the exact names servers send in their legend; any other name gives null.
        return when (type) {
            "namespace", "type", "class", "enum", "struct", "typeParameter" -> Colors.CLASS_NAME
            "interface" -> Colors.INTERFACE_NAME
            "parameter" -> Colors.PARAMETER
            "variable" -> if (SemanticTokenModifier.Readonly in modifiers) Colors.CONSTANT else Colors.LOCAL_VARIABLE
            "property", "event" -> if (static) Colors.STATIC_FIELD else Colors.INSTANCE_FIELD
            "enumMember" -> Colors.CONSTANT
            "function" -> if (SemanticTokenModifier.Declaration in modifiers) Colors.FUNCTION_DECLARATION else Colors.FUNCTION_CALL
            // "member" is the older name of a method, which typescript-language-server still uses
            "method", "member" -> if (static) Colors.STATIC_METHOD else Colors.INSTANCE_METHOD
            "macro", "decorator" -> Colors.METADATA
            "keyword", "modifier" -> Colors.KEYWORD
            "comment" -> if (SemanticTokenModifier.Documentation in modifiers) Colors.DOC_COMMENT else Colors.LINE_COMMENT
            "string", "regexp" -> Colors.STRING
            "number" -> Colors.NUMBER
            "operator" -> Colors.OPERATION_SIGN
            else -> null
        }
    }
}
