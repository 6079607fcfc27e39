package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.openapi.editor.colors.TextAttributesKey
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier

/**
 * The markup information how to render a range of text in the editor.
 */
data class SemanticTokenMarkup(
    val line: Int,
    val char: Int,
    val length: Int,
    val modifiers: Set<SemanticTokenModifier>,
    val textAttributes: TextAttributesKey
)
