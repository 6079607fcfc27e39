/*
 * Wraps an lsp4j TypeHierarchyItem so the shared hierarchy code can treat it as a
 * LanguageServerHierarchyItem, reading every property directly from the wrapped item.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LazyHierarchyPsiElement
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TypeHierarchyItem

internal data class TypeHierarchyItemAdapter(val item: TypeHierarchyItem) : LanguageServerHierarchyItem {

    val name: String
        get() = item.name

    val detail: String?
        get() = item.detail

    val kind: SymbolKind
        get() = item.kind

    override val uri: String
        get() = item.uri

    /**
     * Uses the selection range, the span to highlight for the symbol, rather than the item's full
     * range.
     */
    override val range: Range
        get() = item.selectionRange

    /**
     * Gives the tree a PSI element backed by this item, passing along the server's position
     * encoding.
     */
    override fun createFakePsiElement(project: Project, configuration: LanguageServerConfiguration<*>): PsiElement = LazyHierarchyPsiElement(project, this, configuration.positionEncoding)
}
