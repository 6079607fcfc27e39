package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * Data needed to annotate an input file.
 *
 * @property project The current [Project].
 * @property psiFile The current [PsiFile].
 * @property file The current [VirtualFile].
 * @property documentIdentifier The [VersionedTextDocumentIdentifier] for the current [file].
 */
internal data class AnnotatorInputData(
  val project: Project,
  val psiFile: PsiFile,
  val file: VirtualFile,
  val documentIdentifier: VersionedTextDocumentIdentifier,
)
