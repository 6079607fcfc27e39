/*
 * Decides, for each batch of virtual file system changes, whether any language server wants to
 * hear about file creations, deletions or renames, and if so hands the sorted events to a change
 * applier. prepareChange splits the events by kind, then looks up which server configurations
 * register each will- and did- file operation request. It returns null as soon as nothing applies,
 * so the platform skips the applier. Repeated cancellation checks let a canceled preparation stop
 * between the steps.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequestWithResponse
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests

import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.WorkspaceEdit

/**
 * A listener that sends LSP file operation events to language servers.
 */
internal class WorkspaceFileOperationsAsyncListener : AsyncFileListener {
  override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
    val configurations = LanguageServerManager.allProjectServerConfigurations()
    // With no server configurations there is nothing to notify, so the events are not even sorted.
    if (configurations.isEmpty()) return null

    // Throws if the surrounding progress was canceled, which ends preparation before any work is
    // handed on.
    ProgressManager.checkCanceled()

    val createEvents = events.filterIsInstance<VFileCreateEvent>()
    val deleteEvents = events.filterIsInstance<VFileDeleteEvent>()
    // Renames arrive as property-change events, so only those flagged as renames are kept; moves
    // are sent as renames too.
    val renameEvents = events.filter { it is VFilePropertyChangeEvent && it.isRename || it is VFileMoveEvent }
    // A batch holding only other event kinds, such as content changes, needs no applier.
    if (createEvents.isEmpty() && deleteEvents.isEmpty() && renameEvents.isEmpty()) return null

    ProgressManager.checkCanceled()

    // Each map holds only servers whose capability yields file operation options, keyed by
    // configuration id.
    val willCreateRegistrations =
      findRegistrations(configurations, ServerRequests.Workspace.willCreateFiles)
    val willDeleteRegistrations =
      findRegistrations(configurations, ServerRequests.Workspace.willDeleteFiles)
    val willRenameRegistrations =
      findRegistrations(configurations, ServerRequests.Workspace.willRenameFiles)

    ProgressManager.checkCanceled()

    val didCreateRegistrations =
      findRegistrations(configurations, ServerRequests.Workspace.didCreateFiles)
    val didDeleteRegistrations =
      findRegistrations(configurations, ServerRequests.Workspace.didDeleteFiles)
    val didRenameRegistrations =
      findRegistrations(configurations, ServerRequests.Workspace.didRenameFiles)

    // Because && binds tighter than ||, a kind counts only with both its events and a will- or
    // did- registration; only delete events with only create registrations gives false.
    val hasRelevantRegistrations =
      createEvents.isNotEmpty() &&
        (willCreateRegistrations.isNotEmpty() || didCreateRegistrations.isNotEmpty()) ||
        deleteEvents.isNotEmpty() &&
          (willDeleteRegistrations.isNotEmpty() || didDeleteRegistrations.isNotEmpty()) ||
        renameEvents.isNotEmpty() &&
          (willRenameRegistrations.isNotEmpty() || didRenameRegistrations.isNotEmpty())
    ProgressManager.checkCanceled()

    // The applier receives all six maps, including empty ones, alongside the three event lists.
    return if (!hasRelevantRegistrations) null
    else
      SendWorkspaceFileOperationsChangeApplier(
        createEvents,
        deleteEvents,
        renameEvents,
        willCreateRegistrations,
        willDeleteRegistrations,
        willRenameRegistrations,
        didCreateRegistrations,
        didDeleteRegistrations,
        didRenameRegistrations,
      )
  }

  private fun findRegistrations(
    configurations: Collection<LanguageServerConfiguration<*>>,
    request: ServerRequestWithResponse<*, WorkspaceEdit, FileOperationOptions?>,
  ): Map<LanguageServerConfigurationId, FileOperationOptions> =
    configurations
      .mapNotNull { config ->
        val options =
          config.serverCapabilities.get(request).findOptions(null, null) ?: return@mapNotNull null
        return@mapNotNull config.id to options
      }
      .toMap()
}
