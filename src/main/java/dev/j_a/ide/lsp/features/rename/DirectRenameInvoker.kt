/*
 * Performs a rename without a dialog by trying each server configuration in turn and stopping at
 * the first that succeeds. For each one it converts the editor offset into that server's position
 * encoding and then asks the renamer to do the rename.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.CoroutineScope

/**
 * Renames the symbol at [editorOffset] in [document] to [newName].
 * The [configurations] are tried in order until one of them performs the rename.
 */
internal class DirectRenameInvoker(
    private val configurations: Collection<LanguageServerConfiguration<*>>,
    private val renamer: LanguageServerChoosingRenamer,
    private val fileUri: DocumentUri,
    private val newName: String,
    private val document: Document,
    private val editorOffset: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (configuration in configurations) {
            // The position is recomputed for each configuration because each server may use a
            // different position encoding. Reading the document needs a read action.
            val position = readAction {
                configuration.positionEncoding.offsetToPosition(document, editorOffset)
            }
            val identifier = fileUri.asIdentifier()
            val renamed = renamer.performLanguageServerRename(configuration, identifier, position, newName)
            // A false result moves on to the next configuration. If none succeeds, the loop just
            // ends with no further feedback.
            if (renamed) {
                break
            }
        }
    }
}
