// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.util.treeView

/** Orders nodes by the text they show, then by their index. */
class AlphaComparator private constructor() : Comparator<NodeDescriptor<*>> {
    override fun compare(o1: NodeDescriptor<*>, o2: NodeDescriptor<*>): Int =
        compareValuesBy(o1, o2, { it.toString() }, { it.index })

    companion object {
        private val INSTANCE = AlphaComparator()

        @JvmStatic
        fun getInstance(): AlphaComparator = INSTANCE
    }
}
