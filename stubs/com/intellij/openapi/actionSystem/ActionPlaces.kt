// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

/** Where actions are shown. */
object ActionPlaces {
    const val POPUP = "popup"
    const val KEYBOARD_SHORTCUT = "keyboard shortcut"
}
