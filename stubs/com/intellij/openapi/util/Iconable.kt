// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

import javax.swing.Icon

/** Has an icon; [flags] ask for the marks of its state (visibility, read-only). */
interface Iconable {
    fun getIcon(flags: Int): Icon?

    companion object {
        const val ICON_FLAG_VISIBILITY = 1
        const val ICON_FLAG_READ_STATUS = 2
    }
}
