/*
 * Finds references to the symbol at an offset by asking each matching language server, then hands
 * every returned location to a caller-supplied processor as a PSI file plus a text range. The
 * file-based entry keeps only servers that support references on both the server and client side,
 * then delegates to the URI-based search. That search converts the offset with each server's
 * encoding, loads locations through the project cache, sorts them and maps them back into files.
 * Both entries must run on a background thread, and the file-based one must also start outside a
 * read action.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.lsp4j.LocationComparator
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

object LanguageServerReferencesSearch {

    suspend fun processReferences(
        project: Project,
        virtualFile: VirtualFile,
        offset: Int,
        includeDeclaration: Boolean,
        processor: suspend (LanguageServerConfiguration<*>, PsiFile, TextRange) -> Boolean
    ): Boolean {
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertNoReadAccess()

        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(
                virtualFile,
                ServerFeatures.TextDocument.references,
                ClientFeatures.TextDocument.references
            )
        }
        // With no supporting server the result is false, and the document is never looked up.
        if (configurations.isEmpty()) {
            return false
        }

        return processReferences(
            project = project,
            configurations = configurations,
            documentUri = DocumentUri.of(virtualFile),
            offset = offset,
            includeDeclaration = includeDeclaration,
            processor = processor
        )
    }

    suspend fun processReferences(
        project: Project,
        configurations: Collection<LanguageServerConfiguration<*>>,
        documentUri: DocumentUri,
        offset: Int,
        includeDeclaration: Boolean,
        processor: suspend (LanguageServerConfiguration<*>, PsiFile, TextRange) -> Boolean
    ): Boolean {
        ThreadingAssertions.assertBackgroundThread()

        // The document is resolved once and reused to convert the offset for every server; a URI
        // without a document returns false before any request is sent.
        val document = readAction {
            documentUri.findDocument(project)
        } ?: return false

        for (configuration in configurations) {
            // Checked before each server, so a cancelled coroutine throws instead of sending
            // another request.
            currentCoroutineContext().ensureActive()

            // only errors of the language server request abort the search
            val references = try {
                val position = readAction {
                    configuration.positionEncoding.offsetToPosition(document, offset)
                }
                // A null from the cache skips only this server, and the remaining servers are
                // still queried.
                loadCachedReferences(project, configuration, documentUri, position, includeDeclaration) ?: continue
            } catch (ex: ResponseErrorException) {
                configuration.logger.warn("Error fetching references from ${configuration.id} for $documentUri", ex)
                return false
            }

            // Each server's locations reach the processor in the comparator's order rather than
            // the order the server sent them.
            for (reference in references.sortedWith(LocationComparator)) {
                currentCoroutineContext().ensureActive()

                val fileAndRange = readAction {
                    // A location whose URI has no PSI file is skipped, and the search continues.
                    val psiFile = DocumentUri.of(reference.uri).findPsiFile(project) ?: return@readAction null
                    // The LSP range is converted with this server's position encoding, against the
                    // target file's document rather than the queried one.
                    val range = rangeToTextRange(configuration.positionEncoding, psiFile.fileDocument, reference.range)
                    psiFile to range
                } ?: continue

                // A false from the processor ends the whole search at once, including servers not
                // yet queried.
                if (!processor(configuration, fileAndRange.first, fileAndRange.second)) {
                    return false
                }
            }
        }

        // True means every server's references were offered without being stopped.
        return true
    }

    private suspend fun loadCachedReferences(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        position: Position,
        includeDeclaration: Boolean,
    ): List<Location>? {
        // The key includes position and includeDeclaration, so queries with and without
        // declarations are cached under different keys.
        val cacheKey = LanguageServerCacheManager.key(
            feature = "references.usagesQuery",
            documentUri = documentUri,
            params = arrayOf(position, includeDeclaration)
        )

        // The supplier is the only place that sends the references request;
        // LanguageServerCacheManager decides whether it runs or a stored result is returned.
        return LanguageServerCacheManager.cached(
            project = project,
            configuration = configuration,
            cacheKey = cacheKey,
            supplier = {
                configuration.sendRequestAsync { server ->
                    server.textDocumentService.references(
                        ReferenceParams(
                            documentUri.asIdentifier(),
                            position,
                            ReferenceContext(includeDeclaration)
                        )
                    )
                }
            }
        )
    }
}
