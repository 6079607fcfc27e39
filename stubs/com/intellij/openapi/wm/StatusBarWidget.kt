// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.wm

/** A widget of the status bar, known by its [ID]. */
interface StatusBarWidget {
    fun ID(): String
}
