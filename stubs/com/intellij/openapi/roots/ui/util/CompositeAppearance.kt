// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.roots.ui.util

import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

/** A text made of fragments, each with its attributes, and an icon: how a tree node reads. Equal where all that is equal. */
class CompositeAppearance {
    private val fragments = ArrayList<Pair<String, SimpleTextAttributes>>()
    var icon: Icon? = null

    /** Adds fragments after the ones there. */
    val ending = DequeEnd()

    inner class DequeEnd {
        fun addText(text: String, attributes: SimpleTextAttributes) {
            fragments += text to attributes
        }
    }

    /** The fragments' text. */
    val text: String
        get() = fragments.joinToString("") { it.first }

    override fun equals(other: Any?): Boolean = other is CompositeAppearance && other.fragments == fragments && other.icon == icon

    override fun hashCode(): Int = fragments.hashCode()

    companion object {
        @JvmStatic
        fun single(text: String, attributes: SimpleTextAttributes): CompositeAppearance = CompositeAppearance().apply { ending.addText(text, attributes) }
    }
}
