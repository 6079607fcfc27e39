package dev.j_a.ide.lsp.api.features.hierarchy

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.Range

/** A node of a call or type hierarchy, as a server reports it. */
interface LanguageServerHierarchyItem {
    /** The document the item lies in. */
    val uri: String

    /** The range of the item in [uri] that navigation goes to. */
    val range: Range

    /** What the item is, as the element descriptions name it; null where that is not known. */
    val typeName: String?
        get() = null

    /** The element that stands for the item in the IDE. */
    fun createFakePsiElement(project: Project, configuration: LanguageServerConfiguration<*>): PsiElement
}
