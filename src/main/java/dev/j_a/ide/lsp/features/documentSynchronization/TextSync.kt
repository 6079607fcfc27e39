/*
 * Sends LSP text synchronization notifications (didOpen, didClose, didChange) for IDE files,
 * checking the server descriptor and server capabilities before each one. sendDidOpen registers
 * the file with the ideClient through manage, and sendDidClose removes it through unmanage.
 * sendDidChange only sends for URIs the ideClient currently manages, so a file has to pass through
 * sendDidOpen before its changes reach the server. Each notification is queued through
 * configuration.sendRequest, which hands the callback a server.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFileBase

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** Utilities related to file synchronization methods. */
object TextSync {

    /**
     * In-memory light files are rejected here before the descriptor is asked, so they get no open
     * or close notifications.
     */
    fun isSupported(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean =
        file !is LightVirtualFileBase && configuration.descriptor.isSupported(file)

    fun sendDidOpen(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        if (!isSupported(file, configuration)) {
            configuration.logger.debug(
                "Skipping open notification because server descriptor doesn't support it"
            )
            return
        }
        if (
            !configuration.isSupported(file, ServerFeatures.TextSync.sendOpenClose, null)
        ) {
            configuration.logger.debug("Skipping open notification because server doesn't support it")
            return
        }
        // When manage returns false, no didOpen is sent for this file.
        if (!configuration.ideClient.manage(file)) return

        configuration.sendRequest { server ->
            val param =
                readAction {
                    // If the file has no document, the read action yields null and the request
                    // block returns without sending anything.
                    val document =
                        FileDocumentManager.getInstance().getDocument(file)
                            ?: return@readAction null
                    val languageId = configuration.descriptor.getLanguageId(file)
                    // The version and the full text are read inside the same read action, so they
                    // describe the same document state.
                    TextDocumentItem(
                        DocumentUri.of(file).value,
                        languageId,
                        DocumentUri.lspVersionOf(document),
                        document.charsSequence.toString(),
                    )
                }
                    ?: return@sendRequest

            server.textDocumentService.didOpen(DidOpenTextDocumentParams(param))
        }
    }

    fun sendDidClose(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        if (!configuration.isSupported(file, ServerFeatures.TextSync.sendOpenClose, null)) {
            configuration.logger.debug("Skipping open notification because server doesn't support it")
            return
        }
        if (!isSupported(file, configuration)) {
            configuration.logger.debug(
                "Skipping close notification because server descriptor doesn't support it"
            )
            return
        }

        sendDidClose(configuration, DocumentUri.of(file))
    }

    /**
     * This overload only checks the server capability; it skips the descriptor and light-file
     * checks done by the file overload.
     */
    fun sendDidClose(configuration: LanguageServerConfiguration<*>, uri: DocumentUri) {
        if (
            !configuration.serverCapabilities.contains(ServerFeatures.TextSync.sendOpenClose)
        ) {
            return
        }

        // unmanage runs before the notification is queued, so from here on isManaged is false and
        // later sendDidChange calls for this URI are dropped.
        configuration.ideClient.unmanage(uri)
        configuration.sendRequest { server ->
            server.textDocumentService.didClose(
                DidCloseTextDocumentParams(uri.asIdentifier())
            )
        }
    }

    fun isManaged(configuration: LanguageServerConfiguration<*>, uri: DocumentUri): Boolean =
        configuration.ideClient.isManaged(uri)

    fun sendDidChange(
        configuration: LanguageServerConfiguration<*>,
        identifier: VersionedTextDocumentIdentifier,
        changes: List<TextDocumentContentChangeEvent>,
    ) {
        // Callers must only call this when the server supports full or incremental sync; Kotlin's
        // assert only checks this when JVM assertions are enabled.
        assert(
            configuration.serverCapabilities.contains(ServerFeatures.TextSync.fullTextDocumentSync) ||
                configuration.serverCapabilities
                    .contains(ServerFeatures.TextSync.incrementalTextDocumentSync)
        )

        if (!isManaged(configuration, DocumentUri.of(identifier.uri))) {
            configuration.logger
                .debug("Attempted to send didChange for unmanaged DocumentUri ${identifier.uri}")
            return
        }

        // The counter is only incremented for changes that actually get queued, not for the
        // unmanaged case above.
        configuration.incrementModificationCounter()
        configuration.sendRequest { server ->
            server.textDocumentService.didChange(DidChangeTextDocumentParams(identifier, changes))
        }
    }
}
