/*
 * Registers the language server status bar widget with the platform, giving it the same id as the
 * widget's ID(), a localized display name, and a new widget for each project.
 */
package dev.j_a.ide.lsp.impl.statusBar

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

import kotlinx.coroutines.CoroutineScope

class LanguageServerStatusBarWidgetFactory : StatusBarWidgetFactory {
    override fun getId(): String = UniquePluginId.create("dev.j_a.lsp.statusBar")

    override fun getDisplayName(): String = LanguageServerMessageBundle.i18n("statusBar.widgetFactory.displayName")

    /**
     * The widget subscribes to server events through the supplied scope and drops the subscription
     * when that scope ends.
     */
    override fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget = LanguageServerStatusBarWidget(project, scope)
}
