/*
 * Wraps one supertypes query for a single type hierarchy item as a suspending function. The caller
 * passes in the language server, and the function returns the server's list of supertypes.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.services.LanguageServer

internal class TypeHierarchySupertypesRequest(
    private val item: TypeHierarchyItem,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<TypeHierarchyItem>? {
    /**
     * The server's result is passed back unchanged, so it may be null.
     */
    override suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>,
    ): List<TypeHierarchyItem>? =
        server.textDocumentService.typeHierarchySupertypes(
            TypeHierarchySupertypesParams(item),
        )
}
