/*
 * Collects a new name for a language-server rename, keeping the typed text in newName and
 * re-validating after each edit. Closing with OK only signals acceptance. The dialog also carries
 * the configuration, document identifier and position it was built with.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.ui.NameSuggestionsField
import com.intellij.refactoring.ui.RefactoringDialog
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

import javax.swing.JComponent

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

class LanguageServerRenameDialog(
    project: Project,
    val configuration: LanguageServerConfiguration<*>,
    private val oldName: String,
    val documentIdentifier: TextDocumentIdentifier, val position: Position,
) : RefactoringDialog(project, true), DumbAware {

    /**
     * Volatile, so a value written by the field's change listener is visible to any other thread
     * that reads it. The setter is private, so only this dialog changes it.
     */
    @Volatile
    var newName: String
        private set

    init {
        newName = oldName
        title = RefactoringBundle.message("rename.title")
        init()
        // Validates at once, so the refactor button starts disabled, because the initial newName
        // equals oldName and fails canRun.
        validateButtonsAsync()
    }

    override fun hasPreviewButton() = false

    override fun createCenterPanel(): JComponent {
        return panel {
            row {
                cell(NameSuggestionsField(arrayOf(oldName), project, FileTypes.PLAIN_TEXT)).applyToComponent {
                    addDataChangedListener {
                        // Each edit is copied into newName before re-validating, because canRun
                        // compares newName, not the field's text.
                        newName = enteredName
                        validateButtonsAsync()
                    }
                }.focused()
                    .label(RefactoringBundle.message("rename.dialog.new.name.label"))
                    .align(AlignX.FILL)

                rowComment(LanguageServerMessageBundle.i18n("rename.dialog.newName.comment"))
            }
        }
    }

    override fun canRun() {
        val renameSupport = configuration.descriptor.clientCustomization.renameSupport
        // An unchanged name, such as renaming foo to foo, is rejected with an empty message, which
        // blocks the action without meaningful error text.
        if (oldName == newName) {
            throw ConfigurationException("")
        }
        // Any non-null message from the server's rename support blocks the action and is shown as
        // HTML.
        val validationMessage = renameSupport.getValidationMessage(oldName, newName)
        if (validationMessage != null) {
            throw ConfigurationException(validationMessage).withHtmlMessage()
        }
    }

    override fun doAction() {
        // Only closes with the OK exit code; the dialog performs no rename itself.
        close(OK_EXIT_CODE)
    }

}
