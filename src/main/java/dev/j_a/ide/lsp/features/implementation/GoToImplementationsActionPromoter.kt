package dev.j_a.ide.lsp.features.implementation

import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext

/**
 * When several actions share a shortcut, this keeps only the first GoToImplementationsAction,
 * hiding the others.
 */
class GoToImplementationsActionPromoter : ActionPromoter {
    override fun promote(
        actions: List<AnAction>,
        context: DataContext,
    ): List<AnAction>? {
        // Find the first instance of GoToImplementationsAction (or subclass) in the actions list
        val ourAction = actions.firstNotNullOfOrNull { it as? GoToImplementationsAction } ?: return null

        // Returning null when none is present leaves the platform's ordering unchanged.
        return listOf(ourAction)
    }
}
