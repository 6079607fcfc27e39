/*
 * Drives a status bar popup that lists the project's language servers and their states. Every
 * server lifecycle event triggers update(), and the base class then calls getWidgetState. That
 * call rebuilds the item list from the server manager and caches it. createPopup reads the cached
 * list without refreshing it, so it shows the items from the most recent getWidgetState call.
 */
package dev.j_a.ide.lsp.impl.statusBar

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup
import com.intellij.util.ui.JBDimension

import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.statusBar.LanguageServerStatusWidgetItem
import dev.j_a.ide.lsp.impl.languageServer.DefaultLanguageServerManager
import dev.j_a.ide.lsp.impl.languageServer.FailedLanguageServerStatus
import dev.j_a.ide.lsp.impl.languageServer.LanguageServerStatus
import dev.j_a.ide.lsp.impl.languageServer.RegisteredLanguageServerStatus
import dev.j_a.ide.lsp.impl.languageServer.StartedLanguageServerStatus
import dev.j_a.ide.lsp.impl.languageServer.StoppingLanguageServerStatus
import dev.j_a.ide.lsp.impl.languageServer.TooManyRestartsLanguageServerStatus

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope

import dev.j_a.ide.lsp.api.statusBar.LanguageServerStatus as WidgetServerStatus

class LanguageServerStatusBarWidget(project: Project, scope: CoroutineScope) : EditorBasedStatusBarPopup(project, false, scope) {

    @Volatile
    private var languageServerItems: List<LanguageServerStatusWidgetItem> = emptyList()

    init {
        // Connecting with scope ends the subscription when the widget's scope ends.
        project.messageBus
            .connect(scope)
            .subscribe(
                LanguageServerManagerListener.TOPIC,
                object : LanguageServerManagerListener {

                    // Each event only asks the base class to recompute the widget state. The event
                    // details, such as failure counts and errors, are not used.
                    private fun scheduleUpdate() {
                        update()
                    }

                    override fun serverStarted(configuration: LanguageServerConfiguration<*>) = scheduleUpdate()

                    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = scheduleUpdate()

                    override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) = scheduleUpdate()

                    override fun serverCrashed(descriptor: LanguageServerDescriptor<*>) = scheduleUpdate()

                    override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, failedStartAttempts: Int, error: Throwable) = scheduleUpdate()

                    override fun tooManyStartAttempts(descriptor: LanguageServerDescriptor<*>) = scheduleUpdate()
                }
            )
    }

    /**
     * Uses the same id string as LanguageServerStatusBarWidgetFactory.getId.
     */
    override fun ID(): String = UniquePluginId.create("dev.j_a.lsp.statusBar")

    /**
     * The new instance shares this widget's scope.
     */
    override fun createInstance(project: Project): StatusBarWidget = LanguageServerStatusBarWidget(project, scope)

    override fun getWidgetState(file: VirtualFile?): WidgetState {
        // With no file, the widget hides before querying the servers, so the cached items are not
        // refreshed.
        if (file == null) {
            return WidgetState.HIDDEN
        }

        // Also refreshes languageServerItems as a side effect.
        val serverItems = updateServerItems()

        if (serverItems.isEmpty()) {
            return WidgetState.HIDDEN
        }

        // TODO: more specific text and/or tooltip
        return WidgetState(null, null, true).apply {
            // One server shows its own icon. Two or more, or an item with no icon, fall back to
            // the JSON file type icon.
            icon = serverItems.singleOrNull()?.icon ?: AllIcons.FileTypes.Json
        }
    }

    override fun createPopup(context: DataContext): ListPopup? {
        // Uses the cached list from the last getWidgetState call. An empty list means no popup is
        // shown.
        val serverItems = languageServerItems

        if (serverItems.isEmpty()) {
            return null
        }

        // Offers speed search and hides disabled actions.
        return JBPopupFactory.getInstance().createActionGroupPopup(
            LanguageServerMessageBundle.i18n("statusBar.widgetFactory.popup.title"),
            createActionsGroup(serverItems),
            context,
            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
            false,
            ActionPlaces.POPUP,
        ).apply {
            // Sets a minimum width of 300 scaled pixels and no minimum height.
            setMinimumSize(JBDimension(300, 0))
        }
    }

    /**
     * Adds one action per item, in the manager's order.
     */
    private fun createActionsGroup(serverItems: List<LanguageServerStatusWidgetItem>): ActionGroup = DefaultActionGroup().apply {
        for (item in serverItems) {
            add(item.createPopupAction())
        }
    }

    private fun updateServerItems(): List<LanguageServerStatusWidgetItem> {
        // The when expression has no else branch, so it must cover every LanguageServerStatus
        // subtype. Both failure states map to Failed, and "registered" is shown as Starting. Only
        // started servers get a configuration; the others get null.
        val statusItems = DefaultLanguageServerManager.getInstance(project).allServerStatusItems
            .mapTo(ArrayList()) { serverStatus: LanguageServerStatus ->
                LanguageServerStatusWidgetItem(
                    project = project,
                    serverSupport = serverStatus.serverSupport,
                    status = when (serverStatus) {
                        is RegisteredLanguageServerStatus -> WidgetServerStatus.Starting
                        is StartedLanguageServerStatus<*> -> WidgetServerStatus.Started
                        is StoppingLanguageServerStatus<*> -> WidgetServerStatus.Stopping
                        is FailedLanguageServerStatus -> WidgetServerStatus.Failed
                        is TooManyRestartsLanguageServerStatus -> WidgetServerStatus.Failed
                    },
                    serverConfiguration = (serverStatus as? StartedLanguageServerStatus<*>)?.serverConfiguration
                )
            }

        // Publishes the new list before returning it.
        languageServerItems = statusItems

        return languageServerItems
    }
}
