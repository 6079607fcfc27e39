/*
 * Supplies language-server symbols to the go-to-symbol popup, keeping only those whose kind the
 * server's client customization accepts for that popup, with results cached under the "symbol"
 * contributor id.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol

class LanguageServerGotoSymbolContributor : AbstractLanguageServerChooseByNameContributor(contributorId = "symbol") {
    override fun isSuitable(
        configuration: LanguageServerConfiguration<*>,
        workspaceSymbol: WorkspaceSymbol?,
        symbolInformation: SymbolInformation?
    ): Boolean {
        return configuration.descriptor
            .clientCustomization
            .workspaceSymbolSupport
            .showInGotoSymbol(workspaceSymbol?.kind ?: symbolInformation?.kind)
    }
}
