/*
 * Checks the legend that SemanticTokenConfiguration.create builds from token type names and
 * modifier names.
 */
package dev.j_a.ide.lsp.semanticTokens

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SemanticTokenConfigurationTest {
    @Test
    fun `the legend maps type indexes and all 32 modifier bits`() {
        val types = listOf("class", "member", "variable")
        val modifiers = listOf("declaration", "custom", "readonly")

        val all = SemanticTokenConfiguration.create(true, types, modifiers)
        assertEquals(mapOf(0 to "class", 1 to "member", 2 to "variable"), all.typeMapping)
        assertNull(all.typeMapping[3])
        // The modifier list has 32 slots, one per bit. Names it does not know, like custom, and
        // bits past the legend map to null.
        assertEquals(32, all.modifierMapping.size)
        assertEquals(listOf(SemanticTokenModifier.Declaration, null, SemanticTokenModifier.Readonly, null), all.modifierMapping.take(4))
        assertNull(all.modifierMapping[31])

        // With false as the first argument, the member type is left out, while the other types
        // keep their indexes.
        assertEquals(mapOf(0 to "class", 2 to "variable"), SemanticTokenConfiguration.create(false, types, modifiers).typeMapping)
    }
}
