/*
 * Links the platform's tree-based structure view to the language-server model by creating a fresh
 * model for each request. DumbAware keeps the view available while indexing runs.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

internal class LanguageServerStructureViewBuilder(
  private val psiFile: PsiFile,
  private val serverConfiguration: LanguageServerConfiguration<*>,
) : TreeBasedStructureViewBuilder(), DumbAware {
  /**
   * The editor may be null; it is passed through to the model unchanged.
   */
  override fun createStructureViewModel(editor: Editor?): StructureViewModel =
    LanguageServerStructureViewModel(serverConfiguration, psiFile, editor)
}
