package dev.j_a.ide.lsp.features.diagnostics

import org.eclipse.lsp4j.Diagnostic

/**
 * Diagnostics for a requested document. Contains diagnostics and a result id if provided by the
 * request to fetch diagnostics.
 *
 * @property documentVersion The document version of the diagnostics, if known.
 * @property resultId The result id, if provided by the request to fetch diagnostics.
 * @property diagnostics The diagnostics for the requested document.
 */
internal data class CachedTextDocumentDiagnostics(
  val documentVersion: Int?,
  val resultId: String?,
  val diagnostics: List<Diagnostic>
)
