/*
 * Runs before each batch of VFS events and gathers, from the server configurations of all
 * projects, the watcher options each server offers for didChangeWatchedFiles, keyed by server id.
 * The events and that map go to SendDidChangeWatchedFilesChangeApplier.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests

/**
 * [AsyncFileListener] that sends the `workspace/didChangeWatchedFiles` notification
 * to support filesystem watchers.
 */
class AsyncDidChangeWatchedFilesListener : AsyncFileListener {
    override fun prepareChange(events: MutableList<out VFileEvent>): AsyncFileListener.ChangeApplier? {
        // Configurations without options are dropped by mapNotNull, and if two share an id,
        // associate keeps the later one.
        val serversWithWatchers =
            LanguageServerManager.allProjectServerConfigurations()
                .mapNotNull {
                    (it.serverCapabilities.get(ServerRequests.Workspace.didChangeWatchedFiles).findOptions(null, null)
                        ?: return@mapNotNull null) to it.id
                }
                .associate { (watcherOptions, id) -> id to watcherOptions }

        // With no watching server, returning null creates no applier for this batch.
        if (serversWithWatchers.isEmpty()) return null
        return SendDidChangeWatchedFilesChangeApplier(events, serversWithWatchers)
    }
}
