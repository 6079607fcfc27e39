package dev.j_a.ide.lsp.api.statusBar

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.impl.languageServer.DefaultLanguageServerManager
import javax.swing.Icon

/**
 * One server of [project] in the status bar widget: its [status] and, once started, its [serverConfiguration].
 * Its popup entry names the server and holds the actions on a started server: restart and stop.
 */
class LanguageServerStatusWidgetItem(
    val project: Project,
    val serverSupport: LanguageServerSupport,
    val status: LanguageServerStatus,
    val serverConfiguration: LanguageServerConfiguration<*>?,
) {
    /** The icon of the status. */
    val icon: Icon?
        get() = when (status) {
            // Each status maps to one fixed icon. Starting shows a single step icon, not an
            // animation.
            LanguageServerStatus.Starting -> AllIcons.Process.Step_1
            LanguageServerStatus.Started -> AllIcons.General.InspectionsOK
            LanguageServerStatus.Stopping -> AllIcons.Actions.Suspend
            LanguageServerStatus.Failed -> AllIcons.General.Error
        }

    /** The server's entry: its descriptor (the support without a started server) with the status. */
    fun createPopupAction(): AnAction {
        // Without a configuration, i.e. before the server started, the entry falls back to the
        // support's id.
        val name = serverConfiguration?.descriptor?.toString() ?: serverSupport.id.id
        val manager = DefaultLanguageServerManager.getInstance(project)
        // With no configuration the list is empty, so the entry is shown without restart or stop.
        val actions = listOfNotNull(serverConfiguration).flatMap { configuration ->
            listOf(
                action("statusBar.item.restart") { manager.ensureServerRestart(configuration) },
                // the stop waits for the server's shutdown, so it does not run on the EDT
                action("statusBar.item.stop") { ApplicationManager.getApplication().executeOnPooledThread { manager.stopServer(configuration) } },
            )
        }
        // The status name becomes the description. The children are fixed when the entry is
        // created, so a new status needs a new item.
        return object : ActionGroup(name, status.name, icon) {
            override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
        }
    }

    /**
     * The label is looked up in the message bundle by key.
     */
    private fun action(key: String, perform: () -> Unit): AnAction = object : AnAction(LanguageServerMessageBundle.i18n(key)) {
        override fun actionPerformed(e: AnActionEvent) = perform()
    }
}
