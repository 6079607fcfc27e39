/*
 * Picks which language server backs a file's structure view. It takes the first configuration that
 * supports document symbols on both the server and the client side. It returns null, so no view is
 * offered, when the file has no virtual file or no configuration matches.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

internal class LanguageServerPsiStructureViewFactory : PsiStructureViewFactory {
  override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder? {
    val project = psiFile.project
    val vFile = psiFile.virtualFile ?: return null
    // When several configurations qualify, only the first one found is used.
    val configuration =
      LanguageServerManager.getInstance(project).findServerConfigurations {
        it.isSupported(vFile,
          ServerFeatures.TextDocument.documentSymbol,
          ClientFeatures.TextDocument.documentSymbol)
      }.firstOrNull() ?: return null
    return LanguageServerStructureViewBuilder(
      psiFile,
      configuration,
    )
  }
}
