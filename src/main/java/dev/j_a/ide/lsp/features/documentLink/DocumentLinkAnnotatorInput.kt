/*
 * Bundles the project, PSI file, virtual file, versioned document identifier and a list of
 * language server configuration ids that together describe one document as input.
 */
package dev.j_a.ide.lsp.features.documentLink

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

data class DocumentLinkAnnotatorInput(
    val project: Project,
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val file: PsiFile,
    val virtualFile: VirtualFile,
    val configurations: List<LanguageServerConfigurationId>,
)
