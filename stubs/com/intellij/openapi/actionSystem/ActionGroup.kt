// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** Actions shown together; a popup shows the group's children under its entry. */
abstract class ActionGroup(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}
