/*
 * Sends a willRenameFiles request for a batch of old-to-new URI pairs. The server can reply with a
 * workspace edit, such as updated references, and that edit is applied locally.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.impl.workspace.WorkspaceEdits
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

internal class WillRenameFilesRequest :
  suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<FileRename>) -> Unit {
  override suspend fun invoke(
    server: SuspendingLanguageServer<*>,
    configuration: LanguageServerConfiguration<*>,
    files: List<FileRename>
  ) {
    // A null reply skips the edit step entirely.
    server.workspaceService.willRenameFiles(RenameFilesParams(files))?.let {
      edit ->
      writeAction {
        // Applying edits changes documents, so it must run inside writeAction and use the server's
        // position encoding.
        WorkspaceEdits.applyInsideWriteAction(configuration.positionEncoding, edit)
      }
    }
  }
}
