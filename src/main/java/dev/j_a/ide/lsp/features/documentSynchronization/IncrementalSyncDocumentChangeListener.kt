/*
 * Ordinary edits are reported before they are applied, because the replaced range must be measured
 * in the old text, while the complete-text paths run after the change or bulk update. Every path
 * first requires that the server supports incremental sync for the file and that TextSync accepts
 * it.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange
import org.eclipse.lsp4j.TextDocumentContentChangeEvent

/**
 * Document change listener for `textDocument/didChange` notifications of servers using incremental sync.
 * Whole-text replacements and bulk updates send the complete document text.
 */
class IncrementalSyncDocumentChangeListener(
    private val configuration: LanguageServerConfiguration<*>
) : BulkAwareDocumentListener {

    override fun beforeDocumentChangeNonBulk(event: DocumentEvent) {
        val document = event.document
        val modifiedFile = FileDocumentManager.getInstance().getFile(document) ?: return
        if (!isSupported(modifiedFile)) return
        // Whole-text replacements are skipped here and handled in documentChangedNonBulk. The old
        // range, e.g. offset 10 with oldLength 3 giving TextRange(10, 13), is converted with the
        // server's position encoding while the document still holds that text.
        if (!event.isWholeTextReplaced && TextSync.isSupported(modifiedFile, configuration)) {
            val eventDocumentRange =
                TextRange(event.offset, event.offset + event.oldLength)
            val documentRange =
                configuration.positionEncoding.textRangeToRange(document, eventDocumentRange)
            val changeEvent = TextDocumentContentChangeEvent(documentRange, event.newFragment.toString())
            // The document is not modified yet, so the version sent is lspVersionOf(document) plus
            // one, the version this edit will produce.
            val documentIdentifier =
                DocumentUri.of(modifiedFile).versioned(DocumentUri.lspVersionOf(document) + 1)
            TextSync.sendDidChange(configuration, documentIdentifier, listOf(changeEvent))
        }
    }

    override fun documentChangedNonBulk(event: DocumentEvent) {
        // Other edits were already sent as ranges in beforeDocumentChangeNonBulk, so only
        // whole-text replacements are sent here.
        if (event.isWholeTextReplaced) {
            val document = event.document
            sendCompleteDocumentText(document)
        }
    }

    override fun bulkUpdateFinished(document: Document) {
        sendCompleteDocumentText(document)
    }

    private fun sendCompleteDocumentText(document: Document) {
        ThreadingAssertions.assertReadAccess()

        val modifiedFile = FileDocumentManager.getInstance().getFile(document) ?: return
        if (!isSupported(modifiedFile)) return

        if (TextSync.isSupported(modifiedFile, configuration)) {
            val changeEvent = TextDocumentContentChangeEvent(document.text)
            TextSync.sendDidChange(
                configuration,
                DocumentUri.versioned(modifiedFile, document),
                listOf(changeEvent),
            )
        }
    }

    private fun isSupported(modifiedFile: VirtualFile): Boolean =
        configuration.isSupported(
            modifiedFile,
            ServerFeatures.TextSync.incrementalTextDocumentSync,
            null,
        )
}
