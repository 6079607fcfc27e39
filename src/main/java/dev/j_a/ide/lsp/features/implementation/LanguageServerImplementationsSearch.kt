/*
 * Supplies implementation results from language servers to the IDE's definitions-scoped search.
 * execute runs on a background thread, finds the server configurations that support implementation
 * requests for the element's file, and asks each one in order, converting the element's offset
 * into that server's position encoding. Each reply, whether a list of locations or location links,
 * is resolved to named PSI elements under a read lock and passed to the consumer. The search stops
 * at the first element the consumer rejects.
 */
package dev.j_a.ide.lsp.features.implementation

import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.Either

class LanguageServerImplementationsSearch :
    QueryExecutor<PsiElement, DefinitionsScopedSearch.SearchParameters> {
    /**
     * Returns true when the search should go on, including every early exit where no server can be
     * asked, and false only when the consumer has rejected an element.
     */
    override fun execute(
        queryParameters: DefinitionsScopedSearch.SearchParameters,
        consumer: Processor<in PsiElement>,
    ): Boolean {
        // The loop below blocks while it waits for server replies, so this fails fast if execute
        // is ever reached on the UI thread.
        ThreadingAssertions.assertBackgroundThread()
        // An element without a containing file or document URI yields nothing here, but returning
        // true lets the other search executors keep running.
        val file = runReadAction { queryParameters.element.containingFile } ?: return true
        if (LanguageServerPSI.isSingleElementFile(file)) {
            return true
        }
        val project = queryParameters.project
        val documentUri = runReadAction { DocumentUri.of(file) } ?: return true

        // Only servers whose configuration supports implementation on both the server and the
        // client side for this virtual file are queried.
        val supportedLanguageServers =
            LanguageServerManager
                .getInstance(project)
                .findServerConfigurations { configuration ->
                    configuration.isSupported(
                        file.virtualFile,
                        ServerFeatures.TextDocument.implementation,
                        ClientFeatures.TextDocument.implementation,
                    )
                }
        if (supportedLanguageServers.isEmpty()) {
            return true
        }

        // Query each supporting server in turn; stop as soon as the consumer rejects a result
        return runBlockingCancellable {
            // Checked before the first read action so that a search cancelled while servers were
            // being looked up does no further work.
            ensureActive()
            // The document is looked up once and shared by all servers; without it no offset can
            // be converted, so the search ends with true.
            val document =
                readAction {
                    PsiDocumentManager.getInstance(project).getDocument(file)
                } ?: return@runBlockingCancellable true
            for (supportedLanguageServer in supportedLanguageServers) {
                ensureActive()

                // The conversion happens per server because each configuration brings its own
                // positionEncoding. For example, after a character outside the Basic Multilingual
                // Plane, the same textOffset gives a column that counts two UTF-16 code units but
                // only one code point.
                val position =
                    readAction {
                        supportedLanguageServer.positionEncoding.offsetToPosition(
                            document,
                            queryParameters.element.textOffset,
                        )
                    }
                // A null reply moves on to the next server rather than ending the search.
                val result =
                    supportedLanguageServer.sendRequestAsync {
                        it.textDocumentService.implementation(
                            ImplementationParams(
                                documentUri.asIdentifier(),
                                position,
                            ),
                        )
                    } ?: continue

                // Resolving the returned URIs and ranges to PSI needs read access, which
                // processLocations asserts.
                val shouldContinue =
                    readAction {
                        processLocations(
                            configuration = supportedLanguageServer,
                            searchScope = queryParameters.scope,
                            locations = result,
                            consumer = consumer,
                        )
                    }
                // False means the consumer rejected an element; the remaining servers are not queried.
                if (!shouldContinue) return@runBlockingCancellable false
            }
            true
        }
    }

    /**
     * Expects a read lock, which execute provides through readAction. Returns false as soon as the
     * consumer rejects an element.
     */
    @RequiresReadLock
    internal fun processLocations(
        configuration: LanguageServerConfiguration<*>,
        searchScope: SearchScope,
        locations: Either<List<Location>, List<LocationLink>>,
        consumer: Processor<in PsiElement>,
    ): Boolean {
        ThreadingAssertions.assertReadAccess()
        // A list of Location is handled through each entry's uri and range.
        if (locations.isLeft) {
            return processLocationList(
                configuration = configuration,
                scope = searchScope,
                locations = locations.left,
                consumer = consumer,
            )
        }
        // LocationLink results use only their target side; any origin range is ignored.
        if (locations.isRight) {
            return processLocationLinks(
                configuration = configuration,
                scope = searchScope,
                locations = locations.right,
                consumer = consumer,
            )
        }
        // An Either with neither side set counts as an empty reply, and the search continues.
        return true
    }

    /**
     * Stops at the first location whose element the consumer rejects, so the locations after it
     * are never resolved.
     */
    private fun processLocationList(
        configuration: LanguageServerConfiguration<*>,
        scope: SearchScope,
        locations: List<Location>,
        consumer: Processor<in PsiElement>,
    ): Boolean {
        for (location in locations) {
            if (!processLocation(
                    configuration = configuration,
                    scope = scope,
                    targetFileUri = location.uri,
                    targetElementRange = location.range,
                    consumer = consumer,
                )
            ) {
                return false
            }
        }
        return true
    }

    private fun processLocationLinks(
        configuration: LanguageServerConfiguration<*>,
        scope: SearchScope,
        locations: List<LocationLink>,
        consumer: Processor<in PsiElement>,
    ): Boolean {
        for (location in locations) {
            // targetSelectionRange is used rather than the full targetRange. It covers the part to
            // select, such as the implementation's name, which is what resolving to a named
            // element needs.
            if (!processLocation(
                    configuration = configuration,
                    scope = scope,
                    targetFileUri = location.targetUri,
                    targetElementRange = location.targetSelectionRange,
                    consumer = consumer,
                )
            ) {
                return false
            }
        }
        return true
    }

    private fun processLocation(
        configuration: LanguageServerConfiguration<*>,
        scope: SearchScope,
        targetFileUri: String,
        targetElementRange: Range,
        consumer: Processor<in PsiElement>,
    ): Boolean {
        // The server's positionEncoding turns the range back into document offsets, and the search
        // scope is passed along so that resolution can take it into account.
        val element =
            LanguageServerPSI.resolveToNamedElement(
                project = configuration.project,
                uri = targetFileUri,
                range = targetElementRange,
                positionEncoding = configuration.positionEncoding,
                scope = scope,
            )

        // An unresolved location is skipped; the remaining locations and servers are still processed.
        return element?.let(consumer::process) ?: true
    }
}
