package dev.j_a.ide.lsp.api.semanticTokens

/**
 * A semantic token modifier of the LSP specification, named as servers send it in their legend.
 */
enum class SemanticTokenModifier(val value: String) {
    /**
     * Declaration order is the sort order of attribute keys, so reordering renames every key that
     * has modifiers.
     */
    Declaration("declaration"),
    Definition("definition"),
    Readonly("readonly"),
    Static("static"),
    Deprecated("deprecated"),
    Abstract("abstract"),
    Async("async"),
    Modification("modification"),
    Documentation("documentation"),
    DefaultLibrary("defaultLibrary");

    companion object {
        /** The modifier named [value], null for a modifier the specification does not define. */
        fun of(value: String): SemanticTokenModifier? = entries.find { it.value == value }
    }
}
