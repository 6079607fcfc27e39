// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy.actions

import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

/**
 * Opens a hierarchy (the IDE's Call Hierarchy, Type Hierarchy actions): the first of the [providers] of the file's
 * language that finds a target at the caret makes its browser, which the Hierarchy tool window then shows.
 */
class BrowseHierarchyActionBase(private val providers: LanguageExtension<HierarchyProvider>) : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
        val (provider, target) = providers.allForLanguage(file.language).firstNotNullOfOrNull { provider ->
            provider.getTarget(e.dataContext)?.let { provider to it }
        } ?: return
        val browser = provider.createHierarchyBrowser(target)
        // Only recorded here; the IDE opens it in the Hierarchy tool window.
        HierarchyBrowserManager.getInstance(project).shownBrowser = browser
        provider.browserActivated(browser)
    }
}
