// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** Something the user can do from a menu or popup, shown as [templateText] with its [description] and [icon]. */
abstract class AnAction(val templateText: String? = null, val description: String? = null, val icon: Icon? = null) {
    abstract fun actionPerformed(e: AnActionEvent)
}
