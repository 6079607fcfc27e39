/*
 * Closes and reopens language-server documents when files are renamed or moved. Before the change,
 * prepareChange pairs each project server configuration with every rename or move event whose file
 * that server currently manages, and also records the event when the server supports the file.
 * After the change, the applier first sends every recorded didClose, which names the document by
 * its old URI, and then sends didOpen for the same file at its new path. Both steps look the
 * server up again by id.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri

internal class LanguageServerAsyncOpenCloseListener : AsyncFileListener {
  override fun prepareChange(events: MutableList<out VFileEvent>): AsyncFileListener.ChangeApplier? {
    // Only renames and moves are kept; with none, null tells the platform that no applier is
    // needed for this batch.
    val renameOrMoveEvents = events.filterTo(mutableListOf()) {
      (it is VFilePropertyChangeEvent && it.isRename) || it is VFileMoveEvent
    }.ifEmpty { return null }

    val configurations = LanguageServerManager.allProjectServerConfigurations().ifEmpty { return null }
    val closedDocuments = mutableSetOf<Pair<LanguageServerConfigurationId, DocumentUri>>()
    val acceptedEvents = mutableSetOf<Pair<LanguageServerConfigurationId, VFileEvent>>()

    for (configuration in configurations) {
      for (event in renameOrMoveEvents) {
        val file = event.file ?: continue
        // The URI is taken before the change happens, so it still names the old location that the
        // server knows.
        val documentUri = DocumentUri.of(file)
        if (TextSync.isManaged(configuration, documentUri)) {
          closedDocuments.add(configuration.id to documentUri)
          // An event is only recorded for a document that was managed, so every reopened file was
          // closed first.
          if (TextSync.isSupported(file, configuration)) {
            acceptedEvents.add(configuration.id to event)
          }
        }
      }
    }

    if (closedDocuments.isEmpty() && acceptedEvents.isEmpty()) return null
    return FileChangeApplier(closedDocuments, acceptedEvents)
  }

  private data class FileChangeApplier(
    val closedDocuments: Set<Pair<LanguageServerConfigurationId, DocumentUri>>,
    val acceptedEvents: Set<Pair<LanguageServerConfigurationId, VFileEvent>>,
  ) : AsyncFileListener.ChangeApplier {
    override fun afterVfsChange() {
      for ((id, uri) in closedDocuments) {
        // A server removed between prepare and apply is skipped without error.
        val configuration = LanguageServerManager.findAnyProjectServerById(id) ?: continue
        TextSync.sendDidClose(configuration, uri)
      }
      for ((id, event) in acceptedEvents) {
        val configuration = LanguageServerManager.findAnyProjectServerById(id) ?: continue
        val file = event.file ?: continue
        // Support is checked again because the new name or location may no longer be supported, in
        // which case the document stays closed.
        if (TextSync.isSupported(file, configuration)) {
          TextSync.sendDidOpen(configuration, file)
        }
      }
    }
  }
}
