package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import org.eclipse.lsp4j.Diagnostic

/**
 * A pair type to hold a [Diagnostic] and its associated code actions.
 */
data class DiagnosticWithCodeActions(
  val diagnostic: Diagnostic,
  val codeActions: List<LanguageServerActionAdapter>
)
