/*
 * Supplies language-server symbols to the go-to-class popup, keeping only those whose symbol kind
 * the server's client customization accepts for that popup.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.GotoClassContributor
import com.intellij.navigation.NavigationItem

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol

class LanguageServerGotoClassContributor : AbstractLanguageServerChooseByNameContributor(contributorId = "class"), GotoClassContributor {
    override fun isSuitable(
        configuration: LanguageServerConfiguration<*>,
        workspaceSymbol: WorkspaceSymbol?,
        symbolInformation: SymbolInformation?
    ): Boolean {
        // The kind comes from whichever symbol object is present and may be null if neither is.
        return configuration.descriptor
            .clientCustomization
            .workspaceSymbolSupport
            .showInGotoClass(workspaceSymbol?.kind ?: symbolInformation?.kind)
    }

    /**
     * The qualified name is just the item's plain name, and no separator is given.
     */
    override fun getQualifiedName(item: NavigationItem): String? = item.name

    override fun getQualifiedNameSeparator(): String? = null
}
