/*
 * Handles a language server's refresh request by restarting IDE code analysis, either for the
 * single file the request names or for the whole project; the refresh reason is not used.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.uri.DocumentUri

class RefreshLanguageServerEditorsListener(private val project: Project) : LanguageServerRefreshListener {
  override fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, documentUri: DocumentUri?) {
    if (documentUri != null) {
      // Resolving the URI to a PSI file requires read access.
      ReadAction.run<Throwable> {
        val psiFile = documentUri.findPsiFile(project)
        // If the URI resolves to no PSI file, nothing is restarted, not even the whole project.
        if (psiFile != null) {
          DaemonCodeAnalyzer.getInstance(project).restart(psiFile)
        }
      }
    } else {
      // With no URI, the refresh covers every file, so analysis restarts project-wide.
      DaemonCodeAnalyzer.getInstance(project).restart()
    }
  }
}
