// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.event.InputEvent

object ActionUtil {
    @JvmStatic
    fun getAction(id: String): AnAction? = ActionManager.getInstance().getAction(id)

    /** Updates [action] in [dataContext] and, where that enables it, performs it (on the calling thread, the EDT); then runs [onDone]. */
    @JvmStatic
    fun invokeAction(action: AnAction, dataContext: DataContext, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
        // Ignores inputEvent, which the platform hands to the event.
        val event = AnActionEvent(dataContext, place)
        action.update(event)
        if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
        onDone?.run()
    }
}
