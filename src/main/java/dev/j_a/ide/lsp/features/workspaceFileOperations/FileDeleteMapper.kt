/*
 * Turns a VFS delete event into an LSP FileDelete whose URI is the already resolved uri argument.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.FileDelete

internal object FileDeleteMapper :
  (VFileDeleteEvent, DocumentUri) -> FileDelete {
  override fun invoke(event: VFileDeleteEvent, uri: DocumentUri): FileDelete {
    return FileDelete(uri.value)
  }
}
