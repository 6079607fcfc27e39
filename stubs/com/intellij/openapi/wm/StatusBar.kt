// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The status bar of a project's window. */
interface StatusBar {
    fun getWidget(id: String): StatusBarWidget?
}

/** The widgets of the registered factories, made when the project's status bar is first asked for; they end with the project. */
@Service(Service.Level.PROJECT)
internal class ProjectStatusBar(project: Project, scope: CoroutineScope) : StatusBar {
    /**
     * In this stub every registered factory gets a widget. The platform skips factories that are
     * unavailable or that the user has hidden.
     */
    private val widgets = ExtensionPointName<StatusBarWidgetFactory>("com.intellij.statusBarWidgetFactory").extensionList
        .map { it.createWidget(project, scope) }

    override fun getWidget(id: String): StatusBarWidget? = widgets.firstOrNull { it.ID() == id }
}
