/*
 * Tells language servers about file changes they asked to watch. After the change, each server
 * that registered watcher options is found again by id. Its work is launched in that server's own
 * coroutine scope. That work turns the batch's local-file events into LSP file events, keeps those
 * matching a watcher's kind and glob pattern, and sends them in one didChangeWatchedFiles
 * notification.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.glob.Globs

import kotlinx.coroutines.launch

import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.WatchKind

internal class SendDidChangeWatchedFilesChangeApplier(
  val events: List<VFileEvent>,
  val serverRegistrations: Map<LanguageServerConfigurationId, DidChangeWatchedFilesRegistrationOptions>,
) : AsyncFileListener.ChangeApplier {

  override fun afterVfsChange() {
    for ((id, registrationOptions) in serverRegistrations) {
      val configuration = LanguageServerManager.findAnyProjectServerById(id) ?: continue
      // The work is moved off the calling thread because sendNotifications asserts that it runs on
      // a background thread and holds no read access.
      configuration.server.serverScope.launch {
        sendNotifications(configuration, events, registrationOptions.watchers)
      }
    }
  }

  private fun sendNotifications(
    configuration: LanguageServerConfiguration<*>,
    events: List<VFileEvent>,
    watchers: List<FileSystemWatcher>,
  ) {
    ThreadingAssertions.assertBackgroundThread()
    ThreadingAssertions.assertNoReadAccess()
    // Without watchers nothing can match, so nothing is sent.
    if (watchers.isEmpty()) return

    // Only local file system events are kept, since their paths are turned into URIs with
    // ofLocalPath.
    val events = events.filter { it.fileSystem is LocalFileSystem }
    val fileEvents = mutableListOf<FileEvent>()

    for (event in events) {
      // Each event becomes zero or more change entries; event types not listed here, and property
      // changes that are not renames, give none.
      val eventList: List<Pair<FileChangeType, String>> = when (event) {
        is VFileCreateEvent -> listOf(FileChangeType.Created to event.path)
        is VFileDeleteEvent -> listOf(FileChangeType.Deleted to event.path)
        is VFileContentChangeEvent -> listOf(FileChangeType.Changed to event.path)
        is VFilePropertyChangeEvent -> if (event.isRename) {
          // A rename is reported as deleting the old path and creating the new one, and each half
          // is matched on its own, so a server may receive only one of them.
          listOf(FileChangeType.Deleted to event.oldPath, FileChangeType.Created to event.newPath)
        } else {
          listOf()
        }
        else -> listOf()
      }

      for ((type, path) in eventList) {
        if (isMatchingPath(watchers, path, type)) {
          // A path is added at most once per entry, however many watchers match it, because
          // matching stops at the first hit.
          fileEvents.add(FileEvent(DocumentUri.ofLocalPath(path).value, type))
        }
      }
    }

    // Each server gets at most one notification per batch, and none when nothing matched.
    if (fileEvents.isNotEmpty()) {
      configuration.sendRequest {
        it.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(fileEvents))
      }
    }
  }

  private fun isMatchingPath(
    matchers: List<FileSystemWatcher>,
    path: String,
    eventType: FileChangeType,
  ): Boolean {
    // The first watcher that matches both the change kind and the pattern decides.
    matchers.forEach {
      if (isMatching(it, eventType)) {
        val globPattern = it.globPattern
        // A plain glob pattern is matched against the full path.
        if (globPattern.isLeft) {
          if (Globs.isGlobMatching(globPattern.left, path)) {
            return true
          }
        } else if (globPattern.isRight) {
          val relativePattern = globPattern.right
          val base = (relativePattern.baseUri.left
            ?.let { DocumentUri.of(it.uri).uriPath }
            ?: relativePattern.baseUri.right?.let { DocumentUri.of(it).uriPath })?.trimEnd('/')
          // The path must sit under the base, and its part below the base must match the pattern.
          if (base != null && path.startsWith("$base/") && Globs.isGlobMatching("/" + relativePattern.pattern, path.removePrefix(base))) {
            return true
          }
        }
      }
    }
    return false
  }

  // A watcher without a kind is interested in every change type
  private fun isMatching(watcher: FileSystemWatcher, eventType: FileChangeType) =
    when (eventType) {
      // The kind is a bit mask in which Create is 1, Change is 2 and Delete is 4; kind 5 matches
      // created and deleted files but not changed ones.
      FileChangeType.Created -> watcher.kind == null || (watcher.kind and WatchKind.Create) == WatchKind.Create
      FileChangeType.Deleted -> watcher.kind == null || (watcher.kind and WatchKind.Delete) == WatchKind.Delete
      FileChangeType.Changed -> watcher.kind == null || (watcher.kind and WatchKind.Change) == WatchKind.Change
    }

}
