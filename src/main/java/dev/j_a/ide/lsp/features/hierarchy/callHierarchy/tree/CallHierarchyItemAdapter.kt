/*
 * Wraps an LSP4J CallHierarchyItem as a LanguageServerHierarchyItem, so that the hierarchy tree
 * code can read its name, detail, kind, URI and range. It also builds a LazyHierarchyPsiElement
 * using the configuration's position encoding.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LazyHierarchyPsiElement

import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolKind

public data class CallHierarchyItemAdapter(val item: CallHierarchyItem) :
  LanguageServerHierarchyItem {
  public val name: String
    get() = item.name

  public val detail: String?
    get() = item.detail

  public val kind: SymbolKind
    get() = item.kind

  override val uri: String
    get() = item.uri

  /**
   * Returns selectionRange, the span of the symbol's name, rather than the item's full range.
   */
  override val range: Range
    get() = item.selectionRange

  override fun createFakePsiElement(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
  ): PsiElement {
    return LazyHierarchyPsiElement(project, this, configuration.positionEncoding)
  }
}
