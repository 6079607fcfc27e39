/*
 * Decides whether a source symbol gets its own find-usages target by asking the language server
 * for definitions at the symbol's location. The method is synchronous and needs a background
 * thread with read access. It returns null early if the configuration or PSI file is missing.
 * Otherwise it blocks cancellably while it converts the symbol's range and queries the definition
 * service.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.symbol.SymbolSearchTargetFactory
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange

import kotlinx.coroutines.ensureActive

/**
 * Creates [LanguageServerSymbolSearchTarget] from [LanguageServerSourceSymbol].
 */
class LanguageServerSymbolSearchTargetFactory : SymbolSearchTargetFactory<LanguageServerSourceSymbol> {

    // a search target is only returned if the language server reports no definitions at the symbol, otherwise `null`
    override fun searchTarget(project: Project, symbol: LanguageServerSourceSymbol): SearchTarget? {
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertReadAccess()

        val serverConfiguration = symbol.configurationId.find(project) ?: return null

        val file = symbol.documentUri.findPsiFile(project) ?: return null

        val document = file.fileDocument

        return runBlockingCancellable {
            ensureActive()

            // Converting the range reads the document, so the conversion is wrapped in a read
            // action inside the coroutine. It uses the configuration's position encoding, the same
            // one used when mapping ranges back.
            val range = readAction {
                textRangeToRange(serverConfiguration.positionEncoding, document, symbol.documentTextRange)
            }

            // The converted range's start serves as the query position, and the whole range is
            // passed along with it.
            val definitionLocations = LanguageServerDefinitionService.getInstance().loadDefinitionRanges(project, serverConfiguration, symbol.documentUri, range.start, range, true)

            // A null result and an empty list are treated the same way, and a single reported
            // definition is enough to return null.
            if (definitionLocations.isNullOrEmpty()) {
                LanguageServerSymbolSearchTarget(symbol)
            } else {
                null
            }
        }
    }
}
