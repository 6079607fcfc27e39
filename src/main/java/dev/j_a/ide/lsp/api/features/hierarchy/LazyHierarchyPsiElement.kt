package dev.j_a.ide.lsp.api.features.hierarchy

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding

/**
 * The element of a hierarchy [item]: the text at the item's range in its file (positions in [positionEncoding]),
 * looked up once it is first asked for; without the file it has no name, text or range. Elements of equal items are
 * equal, so that a hierarchy finds an item again on its path.
 */
class LazyHierarchyPsiElement(
    private val project: Project,
    val item: LanguageServerHierarchyItem,
    private val positionEncoding: PositionEncoding,
) : UserDataHolderBase(), PsiNamedElement {
    /**
     * Looked up once; where the file is not found it stays null, and the element is then invalid
     * and has no name.
     */
    private val element by lazy { NamedLanguageServerFakePsiElement.of(project, positionEncoding, DocumentUri.of(item.uri), item.range) }

    override fun getProject(): Project = project
    override fun getName(): String? = element?.name
    override fun getText(): String? = element?.text
    override fun getTextRange(): TextRange? = element?.textRange
    override fun getContainingFile(): PsiFile? = element?.containingFile
    override fun isValid(): Boolean = element?.isValid == true

    /**
     * Project and encoding are not compared: only the item counts, and hashCode follows it.
     */
    override fun equals(other: Any?): Boolean = other is LazyHierarchyPsiElement && other.item == item

    override fun hashCode(): Int = item.hashCode()

    /**
     * Without a found file the item's URI is shown.
     */
    override fun toString(): String = name ?: item.uri
}
