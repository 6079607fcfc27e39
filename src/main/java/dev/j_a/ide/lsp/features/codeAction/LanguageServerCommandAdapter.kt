/*
 * Presents a bare language server Command as an action adapter: never preferred, always enabled,
 * with no kind and the command's title. Both execute and applyInsideWriteAction send the same
 * execute-command request with the command's name and arguments.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams

data class LanguageServerCommandAdapter(
    val configurationId: LanguageServerConfigurationId,
    val command: Command
) : LanguageServerActionAdapter {
    override val isPreferred = false
    override val isEnabled = true
    override val actionKind: String? = null
    override val title: String
        get() = command.title

    override fun execute(project: Project, file: PsiFile?) {
        executeCommand(project)
    }

    override fun applyInsideWriteAction(project: Project) {
        executeCommand(project)
    }

    private fun executeCommand(project: Project) {
        // If no configuration with this id exists in the project, the command is silently dropped.
        val configuration = configurationId.find(project) ?: return
        LanguageServerCommand.executeCommand(configuration, ExecuteCommandParams(command.command, command.arguments))
    }
}
