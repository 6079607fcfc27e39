// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/**
 * Something the user can do from a menu, popup or shortcut, shown as [templateText] with its [description] and [icon]:
 * [update] tells whether it is enabled, [actionPerformed] performs it (on the EDT).
 */
abstract class AnAction(val templateText: String? = null, val description: String? = null, val icon: Icon? = null) {
    /** The thread [update] runs on. */
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)
}

enum class ActionUpdateThread { BGT, EDT }

/** Whether an action is shown and can be performed. */
class Presentation {
    var isEnabledAndVisible: Boolean = true
}

/** Reorders the actions bound to one shortcut: those it returns come first. */
interface ActionPromoter {
    fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>?
}
