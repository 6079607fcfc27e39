/*
 * Packages one LSP document color request as a suspend function value that a
 * SuspendingLanguageServer can be passed to, returning that server's color list.
 */
package dev.j_a.ide.lsp.features.documentColor

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests the document colors for the given parameters from a language server.
 */
internal class DocumentColorRequest(
    private val params: DocumentColorParams
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<ColorInformation> {
    /**
     * Forwards the stored params unchanged on every call.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<ColorInformation> =
        server.textDocumentService.documentColor(params)
}
