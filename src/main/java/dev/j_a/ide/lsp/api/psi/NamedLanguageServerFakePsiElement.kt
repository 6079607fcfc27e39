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
    override val textRange: TextRange,
    override val name: String,
    val icon: Icon? = null,
) : UserDataHolderBase(), PsiNamedElement {
    override val project get() = contextFile.project
    override val containingFile get() = contextFile
    override val text: String get() = textRange.substring(contextFile.text)
    override val isValid: Boolean get() = contextFile.isValid

    override fun equals(other: Any?): Boolean =
        other is NamedLanguageServerFakePsiElement && other.contextFile == contextFile && other.textRange == textRange && other.name == name

    override fun hashCode(): Int = textRange.hashCode() * 31 + name.hashCode()

    override fun toString(): String = name
}
