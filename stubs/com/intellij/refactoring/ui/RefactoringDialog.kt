// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.refactoring.ui

import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.Container
import javax.swing.JComponent

/**
 * The dialog of a refactoring. It is shown as `[dialog] title: name -> typed name`: the user types [Messages.answer] into
 * its name field (else leaves it) and presses OK, which performs [doAction] where [canRun] accepts the input; where it
 * does not, its message is printed and the dialog is cancelled.
 */
abstract class RefactoringDialog(val project: Project, canBeParent: Boolean) {
    var title: String = ""
    private var exitCode = CANCEL_EXIT_CODE

    /** The dialog's content is made when it is shown. */
    protected fun init() {}

    /** OK is checked when it is pressed. */
    protected fun validateButtonsAsync() {}

    protected abstract fun createCenterPanel(): JComponent?

    protected open fun hasPreviewButton(): Boolean = true

    /** Throws where the input cannot be applied. */
    protected open fun canRun() {}

    protected abstract fun doAction()

    fun close(exitCode: Int) {
        this.exitCode = exitCode
    }

    /** Shows the dialog; true where it was closed with OK. */
    fun showAndGet(): Boolean {
        val field = createCenterPanel()?.let(::nameField)
        val shown = field?.enteredName
        Messages.answer?.let { field?.type(it) }
        val refused = try {
            canRun()
            null
        } catch (e: ConfigurationException) {
            e.message.orEmpty()
        }
        println("[dialog] $title: $shown -> ${field?.enteredName}" + if (refused == null) "" else " refused: $refused, cancelled")
        // A refused input cancels here; the IDE shows the message and keeps the dialog open.
        if (refused == null) doAction()
        return exitCode == OK_EXIT_CODE
    }

    private fun nameField(component: Container): NameSuggestionsField? =
        component as? NameSuggestionsField ?: component.components.filterIsInstance<Container>().firstNotNullOfOrNull(::nameField)

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}
