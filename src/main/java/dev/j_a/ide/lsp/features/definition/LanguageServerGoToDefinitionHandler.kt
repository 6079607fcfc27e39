/*
 * Resolves go-to-declaration targets by asking the language server definition service for elements
 * at the given offset. It must be called on a background thread with read access. It returns null
 * for files that LanguageServerPSI treats as single-element files. It takes the project and file
 * from the source element, or else from the editor, and blocks cancellably on the suspending
 * service call.
 */
package dev.j_a.ide.lsp.features.definition

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI

/**
 * Extension for supporting go-to declaration in IntelliJ.
 *
 * See documentation on [GotoDeclarationHandler] for more details.
 */
class LanguageServerGoToDefinitionHandler : GotoDeclarationHandler {
  override fun getGotoDeclarationTargets(
    sourceElement: PsiElement?,
    offset: Int,
    editor: Editor
  ): Array<PsiElement>? {
    ThreadingAssertions.assertBackgroundThread()
    ThreadingAssertions.assertReadAccess()
    if (LanguageServerPSI.isSingleElementFile(sourceElement?.containingFile)) return null
    // With a null source element, the editor's project and document supply the context instead.
    val project: Project = sourceElement?.project ?: editor.project ?: return null
    val file = sourceElement?.containingFile
      ?: PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    return runBlockingCancellable {
      // An empty target list becomes null, so this handler reports no targets.
      LanguageServerDefinitionService.getInstance().findTargetElements(
        project = project,
        document = editor.document,
        offset = offset,
        file = file,
        sourceElement = sourceElement,
      ).takeIf { it.isNotEmpty() }?.toTypedArray()
    }
  }
}
