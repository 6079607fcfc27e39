/*
 * Holds token markup keyed by language server configuration for one document version, plus a debug
 * flag that is off by default.
 */
package dev.j_a.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.TextDocumentIdentifier

data class SemanticTokensResult(
    val documentIdentifier: TextDocumentIdentifier,
    val documentVersion: Int,
    val semanticTokens: Map<LanguageServerConfigurationId, List<SemanticTokenMarkup>>,
    val showDebugInformation: Boolean = false
) {
}
