// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Dialogs print what they show and take [answer] instead of asking. */
object Messages {
    /** The option the next dialogs choose (its text); null chooses the first offered option. */
    @JvmStatic
    var answer: String? = null

    /** The index of the chosen option, -1 when there is none (the dialog is closed). */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        // Ignores defaultOptionIndex; an answer that no option matches gives -1, as if closed.
        val choice = answer?.let { options.indexOf(it) } ?: if (options.isEmpty()) -1 else 0
        println("[dialog] $title: $message ${options.toList()} -> ${options.getOrNull(choice) ?: "closed"}")
        return choice
    }

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) = println("[dialog] $title: $message")

    @JvmStatic
    fun getErrorIcon(): Icon = MessageIcon

    @JvmStatic
    fun getWarningIcon(): Icon = MessageIcon

    @JvmStatic
    fun getInformationIcon(): Icon = MessageIcon

    private object MessageIcon : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth(): Int = 16
        override fun getIconHeight(): Int = 16
    }
}
