/*
 * Sends a willDeleteFiles request for a batch of planned file deletions. The server's optional
 * workspace edit is applied while the files still exist.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.impl.workspace.WorkspaceEdits
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileDelete

internal class WillDeleteFilesRequest :
  suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<FileDelete>) -> Unit {
  override suspend fun invoke(
    server: SuspendingLanguageServer<*>,
    configuration: LanguageServerConfiguration<*>,
    files: List<FileDelete>
  ) {
    // A null reply means the server wants no edits, so the deletion proceeds unchanged.
    server.workspaceService.willDeleteFiles(DeleteFilesParams(files))?.let {
      edit ->
      writeAction {
        // The edit is applied under a write lock, and its positions are read with the configured
        // position encoding.
        WorkspaceEdits.applyInsideWriteAction(configuration.positionEncoding, edit)
      }
    }
  }
}
