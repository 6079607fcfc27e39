package dev.j_a.ide.lsp.api.psi

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import javax.swing.Icon

/**
 * A named element of [contextFile] at [textRange] that no real PSI stands for, such as a symbol a server reports.
 * Elements of the same file, range and name are equal.
 */
class NamedLanguageServerFakePsiElement(
    private val contextFile: PsiFile,
    private val textRange: TextRange,
    private val name: String,
    val icon: Icon? = null,
) : UserDataHolderBase(), PsiNamedElement {
    override fun getProject() = contextFile.project
    override fun getContainingFile() = contextFile
    override fun getTextRange() = textRange
    override fun getName() = name
    override fun getText(): String = textRange.substring(contextFile.text)
    override fun isValid(): Boolean = contextFile.isValid

    override fun equals(other: Any?): Boolean =
        other is NamedLanguageServerFakePsiElement && other.contextFile == contextFile && other.textRange == textRange && other.name == name

    override fun hashCode(): Int = textRange.hashCode() * 31 + name.hashCode()

    override fun toString(): String = name
}
