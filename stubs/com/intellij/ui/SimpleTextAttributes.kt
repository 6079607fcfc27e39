// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui

/** How a fragment of text in a list or tree looks; the stand-in shows no styles, so it is known by its [name]. */
class SimpleTextAttributes private constructor(private val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmField
        val REGULAR_ATTRIBUTES = SimpleTextAttributes("regular")

        @JvmField
        val GRAYED_ATTRIBUTES = SimpleTextAttributes("grayed")

        @JvmField
        val ERROR_ATTRIBUTES = SimpleTextAttributes("error")
    }
}
