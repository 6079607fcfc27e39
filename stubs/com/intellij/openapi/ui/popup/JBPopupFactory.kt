// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.Dimension

/** Makes popups. */
class JBPopupFactory private constructor() {
    enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

    /** A popup of the children of [actionGroup]; a child group's entry holds the group's children. */
    fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?,
        showDisabledActions: Boolean,
        actionPlace: String?,
    ): ListPopup = ActionGroupPopup(title, actionGroup, AnActionEvent(dataContext, actionPlace.orEmpty()))

    companion object {
        private val INSTANCE = JBPopupFactory()

        /**
         * The entries the next popups choose, by their text, one per level (a group's entry, then one of its
         * children); null chooses the first entries, a text that no entry has closes the popup. A list of targets takes
         * the first entry that starts with the first text; a go-to popup takes the first text as what the user types.
         */
        @JvmStatic
        var answer: List<String>? = null

        @JvmStatic
        fun getInstance(): JBPopupFactory = INSTANCE
    }
}

/** Prints `[popup] title: entry (description) [children], ... -> chosen path` and performs the chosen action. */
private class ActionGroupPopup(private val title: String?, private val group: ActionGroup, private val event: AnActionEvent) : ListPopup {
    override fun setMinimumSize(size: Dimension?) {}

    override fun showInFocusCenter() {
        val answer = JBPopupFactory.answer
        val path = ArrayList<AnAction>()
        // No action is updated, and showDisabledActions and selectionAidMethod are ignored, so
        // disabled actions are listed and can be chosen.
        var entries = group.getChildren(event)
        while (true) {
            val wanted = answer?.getOrNull(path.size)
            val chosen = entries.firstOrNull { answer == null || it.templateText == wanted } ?: break
            path += chosen
            entries = (chosen as? ActionGroup)?.getChildren(event) ?: break
        }
        val performed = path.lastOrNull()?.takeIf { it !is ActionGroup }
        val shown = group.getChildren(event).joinToString { entry ->
            val children = (entry as? ActionGroup)?.getChildren(event)?.takeIf { it.isNotEmpty() }
            listOfNotNull(entry.templateText, entry.description?.let { "($it)" }, children?.joinToString(", ", "[", "]") { it.templateText.orEmpty() })
                .joinToString(" ")
        }
        println("[popup] $title: $shown -> ${if (performed == null) "closed" else path.joinToString(" > ") { it.templateText.orEmpty() }}")
        performed?.actionPerformed(event)
    }
}
