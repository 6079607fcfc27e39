/*
 * After content changes reach the VFS, tells every language server of each initialized,
 * non-default, undisposed open project that each changed file was saved. For each server and event
 * a DidSaveTextDocumentParams is built; the file text is attached when the server asks for it, and
 * the notification is sent only when both server and client support didSave. Servers are looked up
 * again on every call, not cached.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DidSaveTextDocumentParams

internal class DidSaveChangeApplier(
    val changeEvents: List<VFileContentChangeEvent>,
) : AsyncFileListener.ChangeApplier {

    override fun afterVfsChange() {
        val serversInAllProjects = findServers()
        for (server in serversInAllProjects) {
            for (event in changeEvents) {
                val documentIdentifier = DocumentUri.of(event.file).asIdentifier()
                val params = DidSaveTextDocumentParams(documentIdentifier)
                // The text is read from the VFS after the change, so it is the saved content; it
                // is loaded once per server and event, so the same file is read again for each
                // server that asks for text.
                if (
                    server.isSupported(
                        event.file,
                        ServerFeatures.TextSync.didSaveDocumentIncludeText,
                        null,
                    )
                ) {
                    val text = VfsUtilCore.loadText(event.file)
                    params.text = text
                }
                if (
                    server.isSupported(
                        event.file,
                        ServerFeatures.TextSync.didSave,
                        ClientFeatures.TextSync.didSave,
                    )
                ) {
                    server.sendRequest { it.textDocumentService.didSave(params) }
                }
            }
        }
    }

    private fun findServers(): List<LanguageServerConfiguration<*>> {
        return ProjectManager.getInstance()
            .openProjects
            .flatMap {
                if (!it.isInitialized || it.isDefault || it.isDisposed) {
                    emptyList()
                } else {
                    LanguageServerManager.getInstance(it).serverConfigurations()
                }
            }
    }
}
