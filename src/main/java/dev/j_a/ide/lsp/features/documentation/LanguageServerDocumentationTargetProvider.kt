/*
 * Builds hover documentation targets without contacting a server. For each configuration whose
 * server and client both support hover for the file, it keeps the configuration id and a smart
 * pointer to the word under the offset. The hover request itself is left to
 * AsyncLanguageServerDocumentationTarget.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** The hover documentation at an offset: one target per server that offers hover for the file, on the word there. */
internal class LanguageServerDocumentationTargetProvider : DocumentationTargetProvider {
    override fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget> {
        // Files without a virtual file, such as in-memory ones, get no targets, because the
        // support check needs a VirtualFile.
        val virtualFile = file.virtualFile ?: return emptyList()
        return LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { it.isSupported(virtualFile, ServerFeatures.TextDocument.hover, ClientFeatures.TextDocument.hover) }
            .map { configuration ->
                val range = configuration.descriptor.clientCustomization.wordSelectionSupport.expandToWord(file.fileDocument, offset, file)
                    ?: TextRange(offset, offset)
                // When word selection finds no word, the range falls back to the empty range at
                // the offset. The smart pointer shifts the range along with later edits of the
                // file.
                AsyncLanguageServerDocumentationTarget(
                    configuration.id,
                    SmartPointerManager.getInstance(file.project).createSmartPsiFileRangePointer(file, range),
                )
            }
    }
}
