/*
 * Turns a server's didChangeWatchedFiles registration into local file system watches. On each
 * capabilities change it reads the registration options and collects the base URI paths of
 * relative glob patterns. It then adds those paths as recursive watch roots. The returned watch
 * requests build up across changes until dispose removes them all together.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.LocalFileSystem

import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.api.uri.DocumentUri

import java.util.concurrent.CopyOnWriteArrayList

import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

class DidChangeNotificationBasePathListener : ServerCapabilitiesListener, Disposable {
    /**
     * Holds every watch request added so far, including those from earlier registrations, so
     * dispose can remove all of them in one call.
     */
    private val watchRequests: MutableList<LocalFileSystem.WatchRequest> = CopyOnWriteArrayList()

    override fun dispose() {
        LocalFileSystem.getInstance().removeWatchedRoots(watchRequests)
    }

    override fun serverCapabilitiesChanged(capabilitiesStore: ServerCapabilitiesStore, method: String) {
        // Only the didChangeWatchedFiles method is expected here; if the store holds no matching
        // registration options, the method returns and nothing is watched.
        assert(method == ServerRequests.Workspace.didChangeWatchedFiles.method)
        val options = capabilitiesStore.get(ServerRequests.Workspace.didChangeWatchedFiles)
            .findOptions<DidChangeWatchedFilesRegistrationOptions>() ?: return

        val basePaths = options.watchers
            .mapNotNull {
                try {
                    // Only a relative glob pattern (the right side) with a base URI gives a path;
                    // plain string patterns give null, and mapNotNull drops them.
                    it.globPattern?.right?.baseUri?.let { uri ->
                        // The base URI is either a workspace folder or a plain URI string.
                        val uriStr = uri.left?.uri ?: uri.right
                        DocumentUri.of(uriStr).uriPath
                    }
                } catch (e: Exception) {
                    // Watchers with an unparsable base path are skipped.
                    lspClientLogger.debug("Failed to parse basePath from watcher: $it", e)
                    null
                }
            }

        // Skips the file system call when no watcher gave a usable base path.
        if (basePaths.isNotEmpty()) {
            watchRequests.addAll(LocalFileSystem.getInstance().addRootsToWatch(basePaths, true))
        }
    }
}
