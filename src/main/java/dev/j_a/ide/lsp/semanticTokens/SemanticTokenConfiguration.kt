package dev.j_a.ide.lsp.semanticTokens

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier

/**
 * The server's semantic token legend: [typeMapping] maps a token's type index to the type's name and
 * [modifierMapping] maps bit i of a token's modifier mask to a known modifier (null for an unknown one).
 */
class SemanticTokenConfiguration private constructor(
    val typeMapping: Map<Int, String>,
    val modifierMapping: Array<out SemanticTokenModifier?>,
) {
    companion object {
        /** The names of the token types the LSP specification defines. */
        internal val standardTokenTypes = setOf(
            "namespace", "type", "class", "enum", "interface", "struct", "typeParameter", "parameter", "variable",
            "property", "enumMember", "event", "function", "method", "macro", "keyword", "modifier", "comment",
            "string", "number", "regexp", "operator", "decorator",
        )

        /**
         * Maps the legend's [tokenTypes] and [tokenModifiers]; types the specification does not define are
         * kept only with [includeCustomTypes]. The modifier mapping covers all 32 bits of a mask.
         */
        fun create(includeCustomTypes: Boolean, tokenTypes: List<String>, tokenModifiers: List<String>): SemanticTokenConfiguration {
            // Original indices are kept. For example, ["type", "myType", "class"] without custom
            // types gives {0: "type", 2: "class"}.
            val types = tokenTypes.withIndex()
                .filter { includeCustomTypes || it.value in standardTokenTypes }
                .associate { it.index to it.value }
            // Modifiers past index 31 are ignored. Bits beyond the list are null.
            val modifiers = Array(32) { bit -> tokenModifiers.getOrNull(bit)?.let(SemanticTokenModifier::of) }
            return SemanticTokenConfiguration(types, modifiers)
        }
    }
}
