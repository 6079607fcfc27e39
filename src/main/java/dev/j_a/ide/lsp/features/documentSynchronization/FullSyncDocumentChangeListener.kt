/*
 * Keeps a server that uses full text synchronization up to date by sending the whole document text
 * as one change event. Single edits are handled after they are applied, and bulk updates only once
 * they finish, so a bulk update yields one notification rather than one per edit. Each call must
 * hold read access.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.TextDocumentContentChangeEvent

class FullSyncDocumentChangeListener(
    private val configuration: LanguageServerConfiguration<*>
) : BulkAwareDocumentListener {

    override fun documentChangedNonBulk(event: DocumentEvent) {
        val document = event.document
        syncDocumentText(document)
    }

    override fun bulkUpdateFinished(document: Document) {
        syncDocumentText(document)
    }

    private fun syncDocumentText(document: Document) {
        ThreadingAssertions.assertReadAccess()

        val modifiedFile = FileDocumentManager.getInstance().getFile(document) ?: return
        if (
            !configuration.isSupported(
                modifiedFile,
                ServerFeatures.TextSync.fullTextDocumentSync,
                null,
            )
        ) {
            // Ignore if full sync is not supported
            return
        }

        val documentIdentifier = DocumentUri.versioned(modifiedFile, document)

        // Nothing is sent unless TextSync accepts the file for this server and reports its URI as
        // managed; the URI for that lookup is rebuilt from the versioned identifier.
        if (
            TextSync.isSupported(modifiedFile, configuration) &&
                TextSync.isManaged(
                    configuration,
                    DocumentUri.of(documentIdentifier.uri),
                )
        ) {
            val changeEvent = TextDocumentContentChangeEvent(document.text)
            TextSync.sendDidChange(configuration, documentIdentifier, listOf(changeEvent))
        }
    }
}
