/*
 * Turns a VFS rename or move event into an LSP FileRename. Both the old and the new URI are built
 * from the event's own local paths, so they reflect the before and after locations.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.FileRename

internal object FileRenameMapper :
  (VFileEvent, DocumentUri) -> FileRename {
  // The event is either a rename (property change) or a move
  override fun invoke(event: VFileEvent, uri: DocumentUri): FileRename {
    // Any event that is neither kind fails this cast with a ClassCastException, so callers must
    // pass only these two kinds.
    val oldPath = if (event is VFilePropertyChangeEvent) event.oldPath else (event as VFileMoveEvent).oldPath
    val newPath = if (event is VFilePropertyChangeEvent) event.newPath else (event as VFileMoveEvent).newPath

    // Each path is converted separately, so a move across folders yields two distinct file URIs.
    return FileRename(
        DocumentUri.ofLocalPath(oldPath).value,
        DocumentUri.ofLocalPath(newPath).value
        )
  }
}
