// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ide

import java.awt.Color

/** The clipboard of the IDE; the user of the stand-in cuts no elements. */
class CopyPasteManager private constructor() {
    /** Whether [element] is cut and waits to be pasted, so that it shows in [getCutColor]. */
    fun isCutElement(element: Any?): Boolean = false

    companion object {
        private val INSTANCE = CopyPasteManager()

        @JvmStatic
        fun getInstance(): CopyPasteManager = INSTANCE

        @JvmStatic
        fun getCutColor(): Color = Color.GRAY
    }
}
