/*
 * Sends a language server document highlight request for one editor offset. The offset is first
 * turned into a protocol position using the configuration's position encoding, and the request
 * then goes to the server through that configuration. The class is itself a suspending function,
 * so a caller holds an instance and invokes it to get the highlights or null.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams

internal class DocumentHighlightRequest(
  private val configuration: LanguageServerConfiguration<*>,
  private val document: Document,
  private val editorOffset: Int,
  private val documentUri: DocumentUri,
) : suspend () -> List<DocumentHighlight>? {
  override suspend fun invoke(): List<DocumentHighlight>? {
    // The offset is converted under a read lock, taking one only if not already held.
    val position = if (ApplicationManager.getApplication().isReadAccessAllowed) {
      configuration.positionEncoding.offsetToPosition(document, editorOffset)
    } else {
      readAction {
        configuration.positionEncoding.offsetToPosition(document, editorOffset)
      }
    }
    return configuration.sendRequestAsync { server ->
      val params = DocumentHighlightParams(documentUri.asIdentifier(), position)
      server.textDocumentService.documentHighlight(params)
    }
  }
}
