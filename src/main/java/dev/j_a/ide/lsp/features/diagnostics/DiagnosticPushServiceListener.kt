/*
 * Relays diagnostics that a language server publishes on its own to the project's diagnostic
 * service, together with the configuration of the server that sent them.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Forwards diagnostics pushed by a language server to the project's [LanguageServerDiagnosticService].
 */
class DiagnosticPushServiceListener(private val project: Project) :
  LanguageServerPushDiagnosticsListener {
  override fun receivedPushDiagnostics(
    configuration: LanguageServerConfiguration<*>,
    diagnostics: PublishDiagnosticsParams
  ) {
    // The service is looked up on each call instead of being held in a field.
    LanguageServerDiagnosticService.getInstance(project).registerPushDiagnostics(
      configuration,
      diagnostics,
    )
  }
}
