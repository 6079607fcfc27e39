/*
 * Decides whether the IDE's own PSI-based rename is blocked for an element. It gathers the server
 * configurations that support rename for the element's file, then vetoes only when at least one
 * exists and none enables PSI rename for the element.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

class LanguageServerRenameVetoCondition : Condition<PsiElement> {

    override fun value(element: PsiElement): Boolean {
        val containingFile = element.containingFile
        // file is null when the element has no containing file or that file has no virtual file.
        val file = containingFile?.virtualFile
        val configurations = LanguageServerManager.getInstance(element.project).findServerConfigurations { configuration ->
            configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
        }

        // Veto PSI rename when language servers handle rename and none of them allows PSI rename for this element
        return configurations.isNotEmpty() &&
                configurations.none { server -> server.descriptor.clientCustomization.languageSyntaxSupport.isPsiElementRenameEnabled(element) }
    }

}
