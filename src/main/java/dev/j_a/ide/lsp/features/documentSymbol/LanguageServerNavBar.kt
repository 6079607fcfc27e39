/*
 * Adds structure-aware navigation bar entries for files that some configured language server can
 * provide document symbols for. Both the server and the client must support the feature.
 * Acceptance is decided per element through isAcceptableLanguage, so getLanguage is never expected
 * to be called.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.navigationToolbar.StructureAwareNavBarModelExtension
import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.DocumentSymbol

internal class LanguageServerNavBar : StructureAwareNavBarModelExtension() {
  override fun getLanguage(): Language =
    TODO("must not be called")

  override fun isAcceptableLanguage(psiElement: PsiElement?): Boolean {
    // Elements without a containing file or backing virtual file are rejected.
    val file = psiElement?.containingFile?.virtualFile ?: return false
    val serverConfigurations = LanguageServerManager.getInstance(psiElement.project).serverConfigurations()
    return serverConfigurations.any {
      it.isSupported(
        file,
        ServerFeatures.TextDocument.documentSymbol,
        ClientFeatures.TextDocument.documentSymbol
      )
    }
  }

  /**
   * Only DocumentSymbol items get a label, their name; any other item gets null here.
   */
  override fun getPresentableText(item: Any?): String? =
    when (item) {
      is DocumentSymbol -> item.name
      else -> null
    }
}
