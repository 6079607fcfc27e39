/*
 * When several actions compete for one shortcut, keeps only the first
 * LanguageServerGoToTypeDefinitionAction among them as a one-element list, or returns null when
 * none is present.
 */
package dev.j_a.ide.lsp.features.typeDefinition

import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext

class LanguageServerTypeDefinitionActionPromoter : ActionPromoter {
  override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>? =
    actions.firstOrNull { it is LanguageServerGoToTypeDefinitionAction }?.let(::listOf)
}
