package dev.j_a.ide.lsp.impl.client

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the editor after a workspace edit has been applied.
 */
internal class RefreshAfterWorkspaceEdit(
    private val client: DefaultIdeLanguageClient,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs once the edit is applied, so highlighting is recomputed against the edited documents.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is not used. The WorkspaceEdit reason tells refresh listeners why highlighting
        // is being redone.
        client.refreshEditorHighlighting(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceEdit)
    }
}
