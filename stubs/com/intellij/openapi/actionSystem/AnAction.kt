// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

/** An action of the IDE: [update] tells whether it is enabled, [actionPerformed] performs it (on the EDT). */
abstract class AnAction(val templateText: String? = null) {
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

/** An invocation of an action, in [dataContext]. */
class AnActionEvent(val dataContext: DataContext, val presentation: Presentation = Presentation()) {
    val project get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

/** Reorders the actions bound to one shortcut: those it returns come first. */
interface ActionPromoter {
    fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>?
}
