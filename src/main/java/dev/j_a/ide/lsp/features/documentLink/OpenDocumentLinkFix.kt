/*
 * Opens the target of a document link. DocumentUri.of turns the target into a canonical URI, and
 * findLocalFile resolves it only for a file: URI whose file exists. Any other target goes to the
 * browser, including a local file that is missing.
 */
package dev.j_a.ide.lsp.features.documentLink

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** Opens the [target] of a document link: a file of this machine in an editor, any other address in the browser. */
internal class OpenDocumentLinkFix(private val target: String) : IntentionAction {
    override fun getText(): String = LanguageServerMessageBundle.i18n("documentLink.open", target)

    override fun getFamilyName(): String = LanguageServerMessageBundle.i18n("documentLink.open.family")

    /**
     * Always available, because the target is fixed when the fix is created.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true

    /**
     * Opening an editor or a browser changes no document.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // An https: target gives null here and opens in the browser, while an existing file:
        // target opens in an editor with focus.
        val linked = DocumentUri.of(target).findLocalFile()
        if (linked != null) OpenFileDescriptor(project, linked).navigate(true) else BrowserUtil.browse(target, project)
    }
}
