package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Hears that what a server showed in the editors is out of date (project topic): of one document, or of all
 * when [DocumentUri] is null. Every listener gets the first call before any gets the second.
 */
interface LanguageServerRefreshListener {
    /**
     * Update caches here; afterRefreshRequested is for work that needs every listener's update
     * done first.
     */
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, documentUri: DocumentUri?) {}

    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, documentUri: DocumentUri?) {}

    enum class EditorRefreshReason {
        TextDocumentPushDiagnostics,
        SemanticTokens,
        CodeLenses,
        InlayHints,
        InlayValues,
        WorkspaceDiagnostics,
        WorkspaceEdit,
    }

    companion object {
        @JvmStatic
        val TOPIC: Topic<LanguageServerRefreshListener> =
            Topic.create("dev.j_a.lsp.refresh", LanguageServerRefreshListener::class.java)
    }
}
