// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import javax.swing.JComponent

/** Context menus; the stand-in opens none, so installing one does nothing. */
object PopupHandler {
    @JvmStatic
    fun installPopupMenu(component: JComponent, group: ActionGroup, place: String) {}
}
