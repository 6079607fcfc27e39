/*
 * Renders the location text shown next to language-server navigation items in go-to popups.
 * handles claims only LanguageServerNavigationItem, and getModuleTextWithIcon derives the text and
 * icon from the item's local target file.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.codeInsight.navigation.fileLocation
import com.intellij.ide.util.ModuleRendererFactory
import com.intellij.util.TextWithIcon

class LanguageServerGotoSymbolModuleRenderFactory : ModuleRendererFactory() {
    override fun handles(element: Any): Boolean {
        return element is LanguageServerNavigationItem
    }

    override fun rendersLocationString(): Boolean {
        return true
    }

    override fun getModuleTextWithIcon(element: Any): TextWithIcon? {
        // The cast relies on handles having accepted the element first.
        val item = element as LanguageServerNavigationItem
        // Items whose target URI has no local file get no location text.
        val file = item.targetUri
            .findLocalFile() ?: return null

        return fileLocation(item.project, file)
    }
}
