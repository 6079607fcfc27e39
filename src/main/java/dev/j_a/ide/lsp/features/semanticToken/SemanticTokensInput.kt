/*
 * Groups a project, a versioned document identifier and a PSI file into one value with data-class
 * equality.
 */
package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

data class SemanticTokensInput(
    val project: Project,
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val file: PsiFile
) {
}
