/*
 * Requests full semantic tokens for a versioned document through LanguageServerCacheManager. The
 * key combines "semanticTokens", the document URI and the version, so each new document version
 * gets its own key.
 */
package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

object SemanticTokensCache {

    @JvmStatic
    suspend fun load(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentIdentifier: VersionedTextDocumentIdentifier
    ): SemanticTokens? = LanguageServerCacheManager.cached(
        project,
        configuration,
        LanguageServerCacheManager.key("semanticTokens", DocumentUri.of(documentIdentifier), documentIdentifier.version)
    ) {
        // The lambda supplies the value to cache: an asynchronous full-document semantic tokens
        // request to this server.
        configuration.sendRequestAsync {
            it.textDocumentService.semanticTokensFull(SemanticTokensParams(documentIdentifier))
        }
    }

}
