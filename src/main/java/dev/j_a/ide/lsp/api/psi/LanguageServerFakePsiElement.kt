package dev.j_a.ide.lsp.api.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.Icon

/**
 * A range of [file] that stands for an element a server knows of where the file's PSI holds none, e.g. a definition
 * the server points to. [presentableText] is what the IDE shows for it. Elements of the same file, range and text are
 * equal.
 */
open class LanguageServerFakePsiElement(
    private val file: PsiFile,
    private val textRange: TextRange,
    val presentableText: String?,
    private val icon: Icon?,
) : UserDataHolderBase(), PsiElement, Iconable {
    override fun getProject(): Project = file.project
    override fun getContainingFile(): PsiFile = file
    override fun getTextRange(): TextRange = textRange
    /**
     * The range is not moved on edits: the text is cut from the file's text as it is now.
     */
    override fun getText(): String = textRange.substring(file.text)
    override fun isValid(): Boolean = file.isValid
    override fun getIcon(flags: Int): Icon? = icon

    override fun equals(other: Any?): Boolean =
        other is LanguageServerFakePsiElement && other.file == file && other.textRange == textRange && other.presentableText == presentableText

    /**
     * The file is left out of the hash, which equal elements still share; a null text hashes as 0.
     */
    override fun hashCode(): Int = textRange.hashCode() * 31 + presentableText.hashCode()

    /**
     * Without presentable text the range's text is shown.
     */
    override fun toString(): String = presentableText ?: text
}
