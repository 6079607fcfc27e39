/*
 * Listens for IDE document saves and sends a willSave notification with reason Manual to each
 * server configuration that supports willSave on both the server and the client side. Documents
 * without unsaved changes, or with no backing file, are ignored. Before each willSave, the file
 * goes through TextSync.sendDidOpen.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.TextDocumentSaveReason
import org.eclipse.lsp4j.WillSaveTextDocumentParams

class WillSaveDocumentListener(val project: Project) : FileDocumentManagerListener {

    /** Sends a manual [WillSaveTextDocumentParams] notification to the supporting servers. */
    override fun beforeDocumentSaving(document: Document) {
        if (!FileDocumentManager.getInstance().isDocumentUnsaved(document)) return

        val file = FileDocumentManager.getInstance().getFile(document) ?: return

        val servers =
            LanguageServerManager.getInstance(project).findServerConfigurations {
                it.isSupported(
                    file,
                    ServerFeatures.TextSync.willSaveDocument,
                    ClientFeatures.TextSync.willSaveDocument,
                )
            }

        // The parameters are built once and the same object is sent to every matching server.
        val param =
            WillSaveTextDocumentParams(
                DocumentUri.of(file).asIdentifier(),
                TextDocumentSaveReason.Manual,
            )

        servers.forEach { configuration ->
            if (TextSync.isSupported(file, configuration)) {
                TextSync.sendDidOpen(configuration, file)
                configuration.sendRequest { server -> server.textDocumentService.willSave(param) }
            }
        }
    }
}
