/*
 * Wraps a prepareTypeHierarchy call as a suspending function object that can be handed to a
 * server. When invoked, it sends the stored document and position and returns the server's items,
 * or null.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.services.LanguageServer

internal class PrepareTypeHierarchyRequest(
    private val documentIdentifier: TextDocumentIdentifier,
    private val position: Position,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<TypeHierarchyItem>? {

    override suspend fun invoke(languageServer: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? =
        languageServer.textDocumentService.prepareTypeHierarchy(TypeHierarchyPrepareParams(documentIdentifier, position))
}
