// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.colors

import java.util.concurrent.ConcurrentHashMap

/** Names the colours and font of a kind of text; a colour scheme without its own entry for it uses [fallbackAttributeKey]. */
class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
    override fun toString(): String = externalName

    companion object {
        private val keys = ConcurrentHashMap<String, TextAttributesKey>()

        /** The key named [externalName]; the first call for a name decides its fallback. */
        @JvmStatic
        fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(it, fallbackAttributeKey) }
    }
}
