package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.openapi.util.UserDataHolderEx
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Drops the cached tokens of a server that asks for its tokens again (`workspace/semanticTokens/refresh`), before
 * the editors are highlighted again: the next highlighting requests them in full.
 */
class SemanticTokensRefreshListener : LanguageServerRefreshListener {
    /**
     * documentUri is ignored: the cache of the whole server is dropped, not one document's tokens.
     */
    override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, documentUri: DocumentUri?) {
        // Other reasons leave the cache as is. The cast throws if configuration is not a
        // UserDataHolderEx.
        if (reason == LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens) {
            (configuration as UserDataHolderEx).getUserData(SemanticTokensService.SEMANTIC_TOKENS_KEY)?.clear()
        }
    }
}
