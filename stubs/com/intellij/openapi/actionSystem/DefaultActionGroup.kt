// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

/** A group of the actions added to it, in that order. */
open class DefaultActionGroup : ActionGroup() {
    private val actions = ArrayList<AnAction>()

    fun add(action: AnAction) {
        actions += action
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}
