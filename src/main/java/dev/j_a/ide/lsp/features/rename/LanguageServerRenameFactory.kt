/*
 * Offers a language-server renamer only when the context has an editor, a project, a backing file
 * and exactly one LanguageServerSymbol. At least one configured server must also support rename or
 * linked editing ranges for that file. In every other case it returns an empty list, so no renamer
 * is offered.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAware
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbol

class LanguageServerRenameFactory: RenamerFactory, DumbAware {

    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        val editor = CommonDataKeys.EDITOR.getData(dataContext)
            ?: return emptyList()

        val project = CommonDataKeys.PROJECT.getData(dataContext)
            ?: return emptyList()

        val file = editor.virtualFile
            ?: return emptyList()

        val symbols = CommonDataKeys.SYMBOLS.getData(dataContext)
        // singleOrNull yields null for zero or several symbols, so contexts with multiple symbols
        // fail the type check below and return empty.
        val symbol = symbols?.singleOrNull()

        if (symbol !is LanguageServerSymbol) {
            return emptyList()
        }

        val configurations = LanguageServerManager.getInstance(project).serverConfigurations()
        // Either feature is enough, and one matching server suffices to return a single
        // LanguageServerChoosingRenamer built from the unchanged data context.
        val anyApplicable = configurations.any { configuration ->
            configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
                    || configuration.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
        }
        return if (anyApplicable) listOf(LanguageServerChoosingRenamer(dataContext)) else listOf()
    }

}
