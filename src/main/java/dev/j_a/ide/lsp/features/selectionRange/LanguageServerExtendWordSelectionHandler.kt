/*
 * Supplies the IDE's extend-selection ranges from a language server's selectionRange request.
 * canSelect only checks whether any server configuration supports the feature for the file, while
 * select picks a threading path and delegates to getLanguageServerRanges. That method queries the
 * caret position through a cache and flattens each returned range chain into TextRanges, from the
 * range itself out through its parents.
 */
package dev.j_a.ide.lsp.features.selectionRange

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams

class LanguageServerExtendWordSelectionHandler : ExtendWordSelectionHandler {
  override fun canSelect(e: PsiElement): Boolean {
    val file = e.containingFile?.virtualFile ?: return false
    val manager = LanguageServerManager.getInstance(e.project)
    
    return manager.serverConfigurations().any {
      it.isSupported(file, ServerFeatures.TextDocument.selectionRange, ClientFeatures.TextDocument.selectionRange)
    }
  }

  override fun select(
    e: PsiElement,
    editorText: CharSequence,
    cursorOffset: Int,
    editor: Editor,
  ): List<TextRange?>? {
    // getLanguageServerRanges asserts a background thread and read access, so on the dispatch
    // thread it must run under a modal progress inside a read action rather than be called
    // directly.
    if (ApplicationManager.getApplication().isDispatchThread) {
      val project = editor.project ?: e.project
      
      return runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n("selectionRange.progress.title")) {
        readAction {
          runBlockingCancellable { getLanguageServerRanges(editor, e, cursorOffset) }
        }
      }
    } else {
      // On this path those same assertions require the calling thread to already hold read access.
      return runBlockingCancellable { getLanguageServerRanges(editor, e, cursorOffset) }
    }
  }
  
  internal suspend fun getLanguageServerRanges(
    editor: Editor,
    e: PsiElement,
    cursorOffset: Int,
  ): List<TextRange?>? {
    ThreadingAssertions.assertBackgroundThread()
    ThreadingAssertions.assertReadAccess()
    
    val project = editor.project ?: e.project
    val file = editor.virtualFile ?: e.containingFile.virtualFile ?: return null
    val uri = DocumentUri.of(file)
    val textDocument = uri.asIdentifier()
    // Only the first supporting configuration is queried; with none, null is returned and no
    // ranges are offered.
    val configuration = LanguageServerManager.getInstance(e.project).findServerConfigurations { configuration ->
      configuration.isSupported(file, ServerFeatures.TextDocument.selectionRange, ClientFeatures.TextDocument.selectionRange)
    }.firstOrNull() ?: return null
    
    // The key uses an empty range at the caret, e.g. offset 42 gives TextRange(42, 42), so
    // repeated requests at the same caret in the same document share one cached answer.
    val cacheKey = LanguageServerCacheManager.key(
      "selectionRange",
      uri,
      TextRange(cursorOffset, cursorOffset)
    )
    val result = LanguageServerCacheManager.cached(
      project,
      configuration,
      cacheKey
    ) {
      // Converting the offset reads the document, so it takes its own read action inside the
      // cached block.
      val position = readAction {
        configuration.positionEncoding.offsetToPosition(editor.document, cursorOffset)
      }
      
      configuration.sendRequestAsync { server ->
        val selectionRangeParams = SelectionRangeParams(textDocument, listOf(position))
        server.textDocumentService.selectionRange(selectionRangeParams)
      }
    }
    // A null or empty server answer is reported as null rather than an empty list.
    if (result.isNullOrEmpty()) {
      return null
    }
    
    val ranges = mutableListOf<TextRange?>()
    
    // Chains are appended in the order the server returned them.
    for (selectionRanges in result) {
      addSelectionRanges(ranges, selectionRanges, editor.document, configuration.positionEncoding)
    }
    
    return ranges
  }
  
  // Adds the range followed by all of its enclosing parent ranges.
  private fun addSelectionRanges(
    ranges: MutableList<TextRange?>,
    selectionRange: SelectionRange?,
    document: Document,
    positionEncoding: PositionEncoding,
  ) {
    var current = selectionRange
    
    // Follows parent links until null, so a null selectionRange adds nothing; each range is
    // converted with the server's position encoding.
    while (current != null) {
      ranges.add(rangeToTextRange(positionEncoding, document, current.getRange()))
      current = current.getParent()
    }
  }
}
