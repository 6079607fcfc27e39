/*
 * Feeds the IDE's go-to-name popups with symbols from language servers via the workspace/symbol
 * request. The platform first calls processNames with the typed pattern to collect names, then
 * processElementsWithName for a chosen name, which re-runs the same query and keeps only entries
 * of that name. Both go through processSymbols, which asks every server configuration supporting
 * workspace symbols, filters each result through the subclass's isSuitable, and keeps it only if
 * its location maps to a local file inside the search scope.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ChooseByNameContributorEx2
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.util.indexing.IdFilter

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager

import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.WorkspaceSymbolParams

abstract class AbstractLanguageServerChooseByNameContributor(
    private val contributorId: String
) : ChooseByNameContributorEx2 {
    /**
     * Subclass filter that decides whether a server result belongs in this popup; exactly one of
     * the two symbol arguments is non-null.
     */
    abstract fun isSuitable(
        configuration: LanguageServerConfiguration<*>,
        workspaceSymbol: WorkspaceSymbol?,
        symbolInformation: SymbolInformation?,
    ): Boolean

    /**
     * Reports the name of every matching symbol, without removing duplicates when several servers
     * or symbols share a name.
     */
    override fun processNames(
        processor: Processor<in String>,
        parameters: FindSymbolParameters
    ) {
        val project = parameters.getProject()
        launchMissingServer(project)
        processSymbols(
            project,
            parameters.getLocalPatternName(),
            parameters.getSearchScope()
        ) { _, _, workspaceSymbol, symbolInformation ->
            if (workspaceSymbol != null) {
                processor.process(workspaceSymbol.name)
            } else if (symbolInformation != null) {
                processor.process(symbolInformation.name)
            }
        }
    }

    override fun processElementsWithName(
        name: String,
        processor: Processor<in NavigationItem>,
        parameters: FindSymbolParameters
    ) {
        val project = parameters.getProject()
        launchMissingServer(project)
        // The query is the typed pattern rather than name, so the cache key matches the one
        // processNames used for the same pattern.
        processSymbols(
            project,
            parameters.getLocalPatternName(),
            parameters.getSearchScope()
        ) { configuration: LanguageServerConfiguration<*>, file: VirtualFile, workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation? ->
            // Only the symbols of the requested name, among those the typed pattern matches
            if ((workspaceSymbol?.name ?: symbolInformation?.name) != name) return@processSymbols
            val navigationItem: LanguageServerNavigationItem =
                if (workspaceSymbol != null) {
                    LanguageServerNavigationItem(
                        project,
                        configuration,
                        file,
                        workspaceSymbol
                    )
                } else {
                    // processServerSymbols always passes exactly one non-null symbol, so this
                    // branch has symbolInformation set.
                    LanguageServerNavigationItem(
                        project,
                        configuration,
                        file,
                        symbolInformation
                            ?: throw IllegalStateException("incorrect call of processor method")
                    )
                }
            processor.process(navigationItem)
        }
    }

    override fun processNames(
        processor: Processor<in String>,
        scope: GlobalSearchScope,
        filter: IdFilter?
    ) {
        TODO("must not be called, because we implement ChooseByNameContributorEx2")
    }

    private fun launchMissingServer(project: Project) {}

    private fun processSymbols(
        project: Project,
        queryString: String,
        searchScope: GlobalSearchScope,
        processor: (
            configuration: LanguageServerConfiguration<*>,
            file: VirtualFile,
            workspaceSymbol: WorkspaceSymbol?,
            symbolInformation: SymbolInformation?
        ) -> Unit
    ) {
        // Only configurations where both the server and the client side support workspace symbols
        // are queried, and no document is involved.
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { configuration ->
                configuration.isSupported(
                    null,
                    ServerFeatures.Workspace.workspaceSymbol,
                    ClientFeatures.Workspace.workspaceSymbol
                )
            }
        // Returning here avoids starting a blocking coroutine when no server can answer.
        if(configurations.isEmpty()) return
        // runBlockingCancellable ties the work to the current progress indicator, and the
        // ensureActive checks let a cancelled popup stop between servers, between results and
        // before each callback.
        return runBlockingCancellable {
            configurations.forEach { configuration ->
                ensureActive()
                configuration.processServerSymbols(project, queryString) { workspaceSymbol, symbolInformation ->
                    ensureActive()
                    if(isSuitable(configuration, workspaceSymbol, symbolInformation)) {
                        val file = resolveFileInScope(searchScope, workspaceSymbol, symbolInformation)
                        if(file != null) {
                            ensureActive()
                            processor(configuration, file, workspaceSymbol, symbolInformation)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the symbol has no URI, the URI has no local file, or the file is outside
     * searchScope.
     */
    internal fun resolveFileInScope(
        searchScope: GlobalSearchScope,
        workspaceSymbol: WorkspaceSymbol?,
        symbolInformation: SymbolInformation?
    ): VirtualFile? {
        val uri = when {
            // A WorkspaceSymbol location is an Either of a full Location or a URI-only
            // WorkspaceSymbolLocation, and get() yields whichever side is set.
            workspaceSymbol != null -> when (val location = workspaceSymbol.location.get()) {
                is Location -> location.uri
                is WorkspaceSymbolLocation -> location.uri
                else -> null
            }
            symbolInformation != null -> symbolInformation.location?.uri
            else -> null
        }
        return uri?.let { DocumentUri.of(it).findLocalFile() }
            ?.takeIf(searchScope::contains)
    }

    private suspend inline fun LanguageServerConfiguration<*>.processServerSymbols(
        project: Project,
        queryString: String,
        processor: (workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation?) -> Unit
    ) {
        // The key combines the contributor and the pattern, e.g. contributorId "class" and pattern
        // "Foo" give "chooseByName-class-Foo", so class and symbol popups never share a response.
        val key = LanguageServerCacheManager.key("chooseByName-$contributorId-$queryString", null)
        val response = LanguageServerCacheManager.cached(project, this, key) {
            server.workspaceService.symbol(WorkspaceSymbolParams(queryString))
        }
        // A null response yields no symbols at all.
        if(response == null) return
        // The left side holds the older SymbolInformation list and the right side the
        // WorkspaceSymbol list, and each result is passed in the matching argument slot.
        if(response.isLeft) {
            response.left.forEach { processor(null, it) }
        } else if(response.isRight) {
            response.right.forEach { processor(it, null) }
        }
    }
}
