package dev.j_a.ide.lsp.impl.workspace

import com.intellij.openapi.editor.Document
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.util.normalizeLineEndings
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal object WorkspaceEdits {
    /**
     * Applies the workspace edit to documents and files.
     *
     * Due to lack of transaction API, there might be partial changes if an exception gets thrown somewhere midway through
     * applying the edits in this method.
     */
    @RequiresWriteLock // Document.replaceString(), rename(), delete(), move()
    fun applyInsideWriteAction(positionEncoding: PositionEncoding, edit: WorkspaceEdit) {
        ThreadingAssertions.assertWriteAccess()
        // Workspace edits can use either documentChanges or changes fields. documentChanges takes precedence over changes
        // if both are populated.
        if (!edit.documentChanges.isNullOrEmpty()) {
            applyDocumentChanges(positionEncoding, edit.documentChanges)
        } else if (!edit.changes.isNullOrEmpty()) {
            applyTextChanges(positionEncoding, edit.changes)
        }
    }

    /**
     * Applies the text edits to a document.
     */
    @RequiresWriteLock // Document.replaceString()
    fun applyTextEditsInsideWriteAction(
        positionEncoding: PositionEncoding,
        document: Document,
        edits: Collection<TextEdit>,
    ) {
        ThreadingAssertions.assertWriteAccess()
        applyDocumentEdits(positionEncoding, document, edits)
    }

    private fun applyTextChanges(
        positionEncoding: PositionEncoding,
        changes: Map<String, List<TextEdit>>,
    ) {
        changes.forEach { (uri, edits) ->
            val document = DocumentUri.of(uri).findDocument()
                ?: error("Unable to locate file or document for URI $uri")
            applyTextEditsInsideWriteAction(positionEncoding, document, edits)
        }
    }

    private fun applyDocumentChanges(
        positionEncoding: PositionEncoding,
        changes: List<Either<TextDocumentEdit, ResourceOperation>>,
    ) {
        // The version of each document before this workspace edit, which all its text edits name
        val versionsBefore = mutableMapOf<DocumentUri, Int>()
        changes.forEach { change ->
            if (change.isLeft) {
                // The map covers only this text edit, so a file created by an earlier entry is found;
                // its version is checked against the document's before the first edit of it.
                val uriDocumentMap = createUriToDocumentMapping(listOf(change), versionsBefore)
                val editInChange = change.left
                applyDocumentEdits(
                    positionEncoding,
                    uriDocumentMap[DocumentUri.of(editInChange.textDocument.uri)]!!,
                    editInChange.edits
                )
            } else if (change.isRight) {
                ResourceOperations.applyResourceOperation(change.right)
            }
        }
    }

    private fun applyDocumentEdits(
        positionEncoding: PositionEncoding,
        document: Document,
        edits: Collection<TextEdit>,
    ) {
        // RangeMarker を生成 (位置関係をエディットによって変化せずに追う用)
        val rangeMarkers = edits.map {
            document.createRangeMarker(positionEncoding.rangeToTextRange(document, it.range)) to it
        }
        // edit を順に適用
        rangeMarkers.forEach { (marker, edit) ->
            val textRange = marker.textRange
            // Line endings are normalized because a Document stores text with plain newlines only.
            document.replaceString(textRange.startOffset, textRange.endOffset, normalizeLineEndings(edit.newText))
        }
    }

    /**
     * Tries to associate every text document edit with an existing document.
     * If the version specified in an edit does not match the document version in [versionsBefore] (else the current
     * one, which is then kept there), an error is thrown.
     */
    private fun createUriToDocumentMapping(
        changes: List<Either<TextDocumentEdit, ResourceOperation>>,
        versionsBefore: MutableMap<DocumentUri, Int>,
    ): Map<DocumentUri, Document> {
        val map = mutableMapOf<DocumentUri, Document>()
        changes.forEach {
            if (it.isLeft) {
                val edit = it.left
                val uri = DocumentUri.of(edit.textDocument.uri)
                val document = uri.findDocument()
                    ?: error("Unable to locate file for ${edit.textDocument}")
                val documentVersion = versionsBefore.getOrPut(uri) { DocumentUri.lspVersionOf(document) }
                // A null version means the edit is unversioned, so the check is skipped.
                if (edit.textDocument.version != null) {
                    check(edit.textDocument.version == documentVersion) {
                        "TextDocumentEdit version ${edit.textDocument.version} doesn't match current document version $documentVersion"
                    }
                }
                // If the same URI appears more than once, the later entry replaces the earlier
                // one; both resolve through the same lookup.
                map.put(uri, document)
            }
        }
        return map
    }
}
