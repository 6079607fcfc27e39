/*
 * Forwards file creations, deletions and renames from the IDE's virtual file system to language
 * servers as LSP workspace file operation messages. The applier gets the grouped events plus each
 * server's registered filters, keyed by configuration id, for the "will" and "did" variants.
 * Before the change it runs the "will" senders and after it the "did" notifications, all through
 * one helper that filters events per server and launches sending on that server's scope.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.lsp4j.FileOperationFilters

import kotlinx.coroutines.launch

import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.FileDelete
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

/**
 * Sends workspace file operation notifications to language servers before and after VFS changes.
 */
internal class SendWorkspaceFileOperationsChangeApplier(
  val createFileEvents: List<VFileCreateEvent>,
  val deleteFileEvents: List<VFileDeleteEvent>,
  val renameFileEvents: List<VFileEvent>,
  val willCreateFilters: Map<LanguageServerConfigurationId, FileOperationOptions>,
  val willDeleteFilters: Map<LanguageServerConfigurationId, FileOperationOptions>,
  val willRenameFilters: Map<LanguageServerConfigurationId, FileOperationOptions>,
  val didCreateFilters: Map<LanguageServerConfigurationId, FileOperationOptions>,
  val didDeleteFilters: Map<LanguageServerConfigurationId, FileOperationOptions>,
  val didRenameFilters: Map<LanguageServerConfigurationId, FileOperationOptions>,
) : AsyncFileListener.ChangeApplier {
  /**
   * Each call pairs an event list with its "will" filters, a mapper to protocol objects and the
   * object passed as the suspending sender.
   */
  override fun beforeVfsChange() {
    sendMatchingEventNotifications(createFileEvents, willCreateFilters, { _, uri -> FileCreate(uri.toString()) },
      WillCreateFilesRequest())
    sendMatchingEventNotifications(deleteFileEvents, willDeleteFilters, FileDeleteMapper,
      WillDeleteFilesRequest())
    sendMatchingEventNotifications(renameFileEvents, willRenameFilters, FileRenameMapper,
      WillRenameFilesRequest())
  }

  override fun afterVfsChange() {
    // The mapper ignores the event and builds FileCreate only from the URI already matched against
    // the filter.
    sendMatchingEventNotifications(createFileEvents, didCreateFilters, { _, uri -> FileCreate(uri.toString()) }) { server, _, list ->
      server.workspaceService.didCreateFiles(CreateFilesParams(list))
    }
    sendMatchingEventNotifications(deleteFileEvents, didDeleteFilters, { _, uri -> FileDelete(uri.toString()) }) { server, _, list ->
      server.workspaceService.didDeleteFiles(DeleteFilesParams(list))
    }
    // Renames are filtered by event.path, but the message is built from the event's own old and
    // new paths, not the matched URI.
    sendMatchingEventNotifications(renameFileEvents, didRenameFilters, { event, _ ->
      val oldPath = if (event is VFilePropertyChangeEvent) event.oldPath else (event as VFileMoveEvent).oldPath
      val newPath = if (event is VFilePropertyChangeEvent) event.newPath else (event as VFileMoveEvent).newPath
      FileRename(DocumentUri.ofLocalPath(oldPath).toString(), DocumentUri.ofLocalPath(newPath).toString())
    }) { server, _, list ->
      server.workspaceService.didRenameFiles(RenameFilesParams(list))
    }
  }

  /**
   * Split events in filter-based lists and send them to servers
   */
  private fun <F : VFileEvent, O> sendMatchingEventNotifications(
    events: List<F>,
    filterRegistrations: Map<LanguageServerConfigurationId, FileOperationOptions>,
    uriToEvent: (F, DocumentUri) -> O,
    sendEvents: suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<O>) -> Unit,
  ) {
    // With no events or no registrations, no server is looked up.
    if (events.isEmpty() || filterRegistrations.isEmpty()) {
      return
    }

    // Each registration is filtered independently, so one event can reach several servers.
    for ((id, filter) in filterRegistrations) {
      val eventsForFilter = events.mapNotNull { event ->
        val uri = DocumentUri.ofLocalPath(event.path)
        // Example: with three created files and a filter matching two, this server gets a
        // two-element list in the original event order.
        if (FileOperationFilters.isMatching(filter, uri)) uriToEvent(event, uri) else null
      }

      if (eventsForFilter.isEmpty()) {
        continue
      }

      // A registration whose server cannot be found is skipped.
      val configuration = LanguageServerManager.findAnyProjectServerById(id) ?: continue
      val server = configuration.server
      // A null server or scope drops the events silently; launch returns at once, so neither VFS
      // callback waits for the server.
      val serverScope = server?.serverScope
      serverScope?.launch(
        block = FileOperationEventsSender(configuration, sendEvents, eventsForFilter)
      )
    }
  }
}
