/*
 * Supplies a structure view for any file that a language server in the project can describe with
 * document symbols; the fileType argument is not consulted. The chosen server configuration and
 * the file's PSI are passed to LanguageServerStructureViewBuilder, and null is returned when no
 * server qualifies or the file has no PSI.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewBuilderProvider
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

class LanguageServerStructureViewBuilderFactory : StructureViewBuilderProvider {
    override fun getStructureViewBuilder(
        fileType: FileType,
        file: VirtualFile,
        project: Project,
    ): StructureViewBuilder? {
        // Both the server's documentSymbol capability and the client-side feature must be
        // supported for this file; if several configurations qualify, only the first in the
        // manager's order is used.
        val serverConfiguration: LanguageServerConfiguration<*> =
            LanguageServerManager.getInstance(project)
                .findServerConfigurations {
                    it.isSupported(
                        file,
                        ServerFeatures.TextDocument.documentSymbol,
                        ClientFeatures.TextDocument.documentSymbol,
                    )
                }
                .firstOrNull()
                ?: return null

        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
        return LanguageServerStructureViewBuilder(psiFile, serverConfiguration)
    }
}
