/*
 * Reacts to language server refresh requests by re-fetching workspace diagnostics for the
 * requesting configuration and ignores every other refresh reason.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener

/**
 * Refreshes workspace diagnostics when a language server requests it.
 */
class DiagnosticServiceRefreshListener(private val project: Project) :
  LanguageServerRefreshListener {
  override fun refreshRequested(
    configuration: LanguageServerConfiguration<*>,
    reason: LanguageServerRefreshListener.EditorRefreshReason,
    documentUri: dev.j_a.ide.lsp.api.uri.DocumentUri?
  ) {
    // The document URI is unused here: a workspace diagnostics refresh covers the whole
    // configuration, and other reasons fall through to the empty branch.
    when (reason) {
      LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics -> {
        LanguageServerDiagnosticService.getInstance(project).refreshWorkspaceDiagnostics(
          configuration
        )
      }
      else -> {}
    }
  }
}
