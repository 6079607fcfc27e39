/*
 * Holds a versioned document identifier together with document links, grouped by the language
 * server configuration id they belong to.
 */
package dev.j_a.ide.lsp.features.documentLink

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

data class DocumentLinkAnnotatorData(
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val data: Map<LanguageServerConfigurationId, List<DocumentLink>>,
)
