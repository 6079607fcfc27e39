/*
 * Carries out a window/showDocument request. External URIs are handed to the browser; other URIs
 * are resolved to a local file and opened in an editor at the selection's start. Any exception is
 * logged at debug level and reported as success false; otherwise the result is true.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor

import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.uri.DocumentUri

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult

/**
 * Handles one `window/showDocument` request from the language server.
 *
 * Attempts to open the document described by [params] and returns a
 * corresponding result.
 */
internal class ShowDocumentHandler(
    private val params: ShowDocumentParams,
    private val client: DefaultIdeLanguageClient,
) : suspend (CoroutineScope) -> ShowDocumentResult {
    override suspend fun invoke(scope: CoroutineScope): ShowDocumentResult {
        try {
            if (params.external) {
                BrowserUtil.browse(params.uri, client.project)
            } else {
                val file = DocumentUri.of(params.uri).findLocalFile()
                // A URI with no matching local file opens nothing but still reports success.
                if (file != null) {
                    OpenFileDescriptor(
                        client.project,
                        file,
                        params.selection?.start?.line ?: 0,
                        params.selection?.start?.character ?: 0,
                    ).navigate(params.takeFocus)
                }
            }
        } catch (e: Exception) {
            lspClientLogger.debug("Error handling showDocument request $params", e)
            return ShowDocumentResult(false)
        }
        return ShowDocumentResult(true)
    }
}
