package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * All received diagnostics for a given document identifier. All diagnostics in the map have been
 * received for the document identifier.
 *
 * @property documentIdentifier The document identifier, including the document version.
 * @property diagnostics A map from a [LanguageServerConfigurationId] to pairs of [Diagnostic]
 * instances with all of their associated code actions.
 */
internal data class AnnotatorDiagnostics(
  val documentIdentifier: VersionedTextDocumentIdentifier,
  val diagnostics: Map<LanguageServerConfigurationId, List<DiagnosticWithCodeActions>>
)
