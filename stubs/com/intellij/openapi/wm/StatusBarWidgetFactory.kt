// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** Makes a status bar widget for each project window (extension point `com.intellij.statusBarWidgetFactory`). */
interface StatusBarWidgetFactory {
    /** Equals the `id` of the extension and the [StatusBarWidget.ID] of its widgets. */
    fun getId(): String

    fun getDisplayName(): String

    /** The widget of [project]'s status bar; it lives as long as [scope]. */
    fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget
}
