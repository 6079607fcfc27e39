/*
 * Supplies the root node of a language-server structure view. The node shows the file itself,
 * using its name and icon. When the node is expanded, it requests document symbols from the server
 * through a per-project cache and wraps each hierarchical symbol as a child node. getChildren
 * needs read access and blocks cancellably while the request runs. If the request fails with
 * anything other than cancellation or an I/O error, it sends didOpen for the file, waits, and
 * retries once; a second failure means no children.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import kotlinx.coroutines.delay
import org.eclipse.lsp4j.DocumentSymbolParams
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.swing.Icon

/**
 * As a data class, two elements are equal when they share the same configuration and file.
 */
internal data class LanguageServerFileStructureTreeElement(
  private val configuration: LanguageServerConfiguration<*>,
  private val file: PsiFile,
) : StructureViewTreeElement, ItemPresentation {
  override fun getPresentation(): ItemPresentation = this

  override fun getValue(): Any = file

  override fun getPresentableText(): String = file.name

  /**
   * The boolean argument is ignored. Read-only files also get the visibility flag.
   */
  override fun getIcon(unused: Boolean): Icon? {
    var flags = Iconable.ICON_FLAG_READ_STATUS

    if (!file.isWritable) {
      flags = flags or Iconable.ICON_FLAG_VISIBILITY
    }

    return file.getIcon(flags)
  }

  override fun getChildren(): Array<TreeElement> {
    ThreadingAssertions.assertReadAccess()
    // A file that has no document URI yields no children, and no request is sent to the server.
    val uri = DocumentUri.of(file) ?: return emptyArray()

    return runBlockingCancellable {
      // The cache key combines the request name with the document URI, so each file gets its own
      // cached symbol list.
      val symbols = LanguageServerCacheManager.cached(
        file.project,
        configuration,
        LanguageServerCacheManager.key("documentSymbols", uri),
      ) {
        configuration.sendRequestAsync { server ->
          try {
            server.textDocumentService.documentSymbol(
              DocumentSymbolParams(uri.asIdentifier()))
          } catch (ex: CancellationException) {
            // Cancellation and I/O errors propagate unchanged instead of triggering the didOpen
            // retry.
            throw ex
          } catch (ex: IOException) {
            throw ex
          } catch (_: Exception) {
            // Make sure the server knows the document, then retry once.
            file.virtualFile?.let { vf -> TextSync.sendDidOpen(configuration, vf) }
            // The pause gives the server time to process didOpen before the single retry.
            delay(500)

            try {
              server.textDocumentService.documentSymbol(
                DocumentSymbolParams(uri.asIdentifier()))
            } catch (ex: CancellationException) {
              throw ex
            } catch (_: Exception) {
              // A failed retry becomes null, which the isNullOrEmpty check below turns into an
              // empty child array.
              null
            }
          }
        }
      }

      if (symbols.isNullOrEmpty()) {
        emptyArray<TreeElement>()
      } else {
        // Only the Right side of each Either, the hierarchical DocumentSymbol, is kept; flat
        // SymbolInformation entries are dropped.
        symbols
          .filter { it.isRight }
          .map {
            val positionEncoding = configuration.positionEncoding
            val symbol = it.right
            // Each child gets a PSI element built from the symbol's range, using the server's
            // position encoding.
            DocumentSymbolTreeElement(
              file,
              symbol,
              DocumentSymbolTreeElement.createSymbolPsiElement(file, positionEncoding, symbol),
              configuration.descriptor.clientCustomization.symbolKindSupport,
              positionEncoding,
            )
          }.toTypedArray()
      }
    }
  }
}
