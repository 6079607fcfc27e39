package dev.j_a.ide.lsp.api.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.Range
import javax.swing.Icon

/** A [LanguageServerFakePsiElement] of [contextFile] with a [name], such as a symbol or a definition a server reports. */
class NamedLanguageServerFakePsiElement(
    contextFile: PsiFile,
    textRange: TextRange,
    private val name: String,
    icon: Icon? = null,
) : LanguageServerFakePsiElement(contextFile, textRange, name, icon), PsiNamedElement {
    override fun getName(): String = name

    companion object {
        /** The element at [range] of the document [uri] (in [positionEncoding]), named by its text; null when the file is not found. */
        @JvmStatic
        fun of(project: Project, positionEncoding: PositionEncoding, uri: DocumentUri, range: Range): NamedLanguageServerFakePsiElement? {
            val file = uri.findPsiFile(project) ?: return null
            val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return null
            val textRange = positionEncoding.rangeToTextRange(document, range)
            return NamedLanguageServerFakePsiElement(file, textRange, document.getText(textRange))
        }
    }
}
