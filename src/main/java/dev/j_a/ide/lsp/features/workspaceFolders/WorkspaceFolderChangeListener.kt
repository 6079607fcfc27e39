/*
 * Tracks each language server's workspace folders across module root changes and sends the
 * differences to the server. beforeRootsChange stores a snapshot of folders per supporting
 * configuration, and rootsChanged takes and clears it, recomputes the folders and diffs them. The
 * two calls are expected in pairs, with the pending snapshot shared through an atomic reference.
 */
package dev.j_a.ide.lsp.features.workspaceFolders

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSet

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.impl.client.asWorkspaceFolder

import java.util.concurrent.atomic.AtomicReference

import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.WorkspaceFoldersChangeEvent

internal class WorkspaceFolderChangeListener(val project: Project) : ModuleRootListener {
  /**
   * Null means no snapshot is pending.
   */
  private val workspaceFoldersBeforeChange:
    AtomicReference<Map<LanguageServerConfigurationId, VirtualFileSet>?> =
    AtomicReference()

  override fun beforeRootsChange(event: ModuleRootEvent) {
    // A second call before rootsChanged replaces the earlier snapshot, which is lost after the
    // warning.
    val previousState = workspaceFoldersBeforeChange.getAndSet(findCurrentWorkspaceFolders())
    if (previousState != null) {
      lspClientLogger.warn("beforeRootsChange called with pending changes")
    }
  }

  override fun rootsChanged(event: ModuleRootEvent) {
    // Without a stored snapshot there is nothing to diff against, so the change is ignored.
    val beforeChange = workspaceFoldersBeforeChange.getAndSet(null) ?: return

    // Only configurations present now are visited, so one that disappeared gets no removal event.
    for ((configurationId: LanguageServerConfigurationId, currentFolders: VirtualFileSet) in
      findCurrentWorkspaceFolders()) {
      // For example, before {A, B} and now {B, C} gives added {C} and removed {A}; a configuration
      // absent before reports all its folders as added.
      val previousFolders: Set<VirtualFile> = beforeChange[configurationId] ?: emptySet()
      val added = currentFolders.subtract(previousFolders)
      val removed = previousFolders.subtract(currentFolders)
      if (added.isEmpty() && removed.isEmpty()) {
        continue
      }

      // An id that no longer resolves in the project is skipped.
      val configuration = configurationId.find(project) ?: continue
      val changeEvent: WorkspaceFoldersChangeEvent =
        runReadAction {
          WorkspaceFoldersChangeEvent(
            added.map { it.asWorkspaceFolder() },
            removed.map { it.asWorkspaceFolder() },
          )
        }
      configuration.logger.debug(
        "Sending workspace folders change event to $configurationId: $changeEvent"
      )
      configuration.sendRequest {
        it.workspaceService.didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams(changeEvent))
      }
    }
  }

  /**
   * Only configurations supporting didChangeWorkspaceFolders are included, each mapped to a
   * compact set of its folders.
   */
  private fun findCurrentWorkspaceFolders():
    Map<LanguageServerConfigurationId, VirtualFileSet> =
    runReadAction {
      LanguageServerManager.getInstance(project)
        .findServerConfigurations {
          it.isSupported(
            file = null,
            serverFeature = ServerFeatures.Workspace.didChangeWorkspaceFolders,
            clientFeature = null,
          )
        }
        .associate { configuration ->
          configuration.id to
            VfsUtil.createCompactVirtualFileSet(
              configuration.descriptor.workspaceFolders.findWorkspaceFolders(project)
            )
        }
    }
}
