// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.actions

import com.intellij.ide.util.ModuleRendererFactory
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.ChooseByNameContributorEx2
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.popup.ChooserPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FindSymbolParameters

/**
 * A go-to popup: the user types the first text of [JBPopupFactory.answer], the popup lists the items of the [contributors] in the project's
 * files whose names contain it (with their location and the text of their `com.intellij.moduleRendererFactory`), and
 * the chosen item is navigated to.
 */
abstract class GotoActionBase(private val title: String, private val contributors: ExtensionPointName<ChooseByNameContributor>) : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val pattern = JBPopupFactory.answer?.firstOrNull().orEmpty()
        val parameters = FindSymbolParameters(pattern, pattern, GlobalSearchScope.projectScope(project))
        val items = runWithModalProgressBlocking(project, title) {
            val items = LinkedHashSet<NavigationItem>()
            for (contributor in contributors.extensionList.filterIsInstance<ChooseByNameContributorEx2>()) {
                val names = LinkedHashSet<String>()
                contributor.processNames({ names.add(it) }, parameters)
                // A plain substring match that ignores case, where the platform also matches
                // patterns such as camel-hump abbreviations.
                names.filter { it.contains(pattern, ignoreCase = true) }.forEach { name ->
                    contributor.processElementsWithName(name, { item -> items.add(item); true }, parameters)
                }
            }
            items.toList()
        }
        val entries = items.map { item ->
            val presentation = item.getPresentation()
            listOfNotNull(presentation?.getPresentableText(), presentation?.getLocationString(), ModuleRendererFactory.findInstance(item)?.getModuleTextWithIcon(item)?.text)
                .filter { it.isNotBlank() }.joinToString("  ")
        }
        // Enter takes the first entry
        ChooserPopup("$title \"$pattern\"", entries, null) { items[it].navigate(true) }.showInBestPositionFor(editor)
    }
}

class GotoClassAction : GotoActionBase("Go to Class", ChooseByNameContributor.CLASS_EP_NAME)

class GotoSymbolAction : GotoActionBase("Go to Symbol", ChooseByNameContributor.SYMBOL_EP_NAME)
