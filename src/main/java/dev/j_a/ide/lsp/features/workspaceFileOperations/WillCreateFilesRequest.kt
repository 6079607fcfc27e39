/*
 * Sends a willCreateFiles request for a batch of planned file creations. Any workspace edit the
 * server answers with is applied locally before the creation goes ahead.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.impl.workspace.WorkspaceEdits
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate

internal class WillCreateFilesRequest :
  suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<FileCreate>) -> Unit {
  override suspend fun invoke(
    server: SuspendingLanguageServer<*>,
    configuration: LanguageServerConfiguration<*>,
    files: List<FileCreate>
  ) {
    // A null reply means the server wants no edits, and nothing is applied.
    server.workspaceService.willCreateFiles(CreateFilesParams(files))?.let {
      edit ->
      writeAction {
        // Document changes need a write action, and positions are read with the server's position
        // encoding.
        WorkspaceEdits.applyInsideWriteAction(configuration.positionEncoding, edit)
      }
    }
  }
}
