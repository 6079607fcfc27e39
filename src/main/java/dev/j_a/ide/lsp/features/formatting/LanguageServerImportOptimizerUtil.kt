/*
 * Picks the language servers that can organize imports for a file, for
 * LanguageServerImportOptimizer to check support and send requests.
 */
package dev.j_a.ide.lsp.features.formatting

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

import com.intellij.psi.PsiFile

import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionRegistrationOptions

object LanguageServerImportOptimizerUtil {

    fun findSupportedServerConfigurations(file: PsiFile): Collection<LanguageServerConfiguration<*>> {
        // PSI with no virtual file has no servers.
        val virtualFile = file.virtualFile ?: return emptyList()
        return LanguageServerManager.getInstance(file.project).findServerConfigurations { server ->
            val serverCodeActionCapabilities: CodeActionRegistrationOptions? = server.getValueIfSupported(
                virtualFile,
                ServerFeatures.TextDocument.codeAction,
                ClientFeatures.TextDocument.optimizeImportsCodeAction,
            )
            // A server qualifies only if the code-action feature is supported on both sides and a
            // registered kind starts with the organize-imports kind, so subkinds count too. For
            // example, kinds ["quickfix"] give false, and a null list also gives false.
            return@findServerConfigurations serverCodeActionCapabilities?.codeActionKinds
                ?.any { it.startsWith(CodeActionKind.SourceOrganizeImports) } == true
        }
    }

}
