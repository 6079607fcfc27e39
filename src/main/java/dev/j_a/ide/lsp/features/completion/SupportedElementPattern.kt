package dev.j_a.ide.lsp.features.completion

import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/**
 * Accepts elements in files for which at least one language server supports completion.
 **/
internal class SupportedElementPattern : PatternCondition<PsiElement>("Language Server Completion Support") {

    /**
     * Elements without a containing file or backing virtual file are rejected.
     */
    override fun accepts(element: PsiElement, context: ProcessingContext?): Boolean {
        // look up the virtual file of the original file, not of the completion copy
        val file = element.containingFile?.originalFile?.virtualFile ?: return false
        val languageServerManager = LanguageServerManager.getInstance(element.project)
        // One server is enough, but it must support completion on both the server and the client
        // side.
        return languageServerManager.serverConfigurations().any {
            it.isSupported(
                file,
                ServerFeatures.TextDocument.completion,
                ClientFeatures.TextDocument.completion
            )
        }
    }
}
