/*
 * Plugs language-server type hierarchies into the IDE's hierarchy action. It finds the target
 * element through the type hierarchy support for the data context and builds a browser for that
 * element. When a browser is activated, it switches that browser to the supertypes view.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.NotImplementedHierarchyBrowser
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport

@Suppress("UnstableApiUsage")
class LanguageServerTypeHierarchyProvider : HierarchyProvider {

    /**
     * Returns null if any link in the chain is missing, for example when no support matches the
     * context.
     */
    override fun getTarget(dataContext: DataContext): PsiElement? =
        LanguageServerTypeHierarchySupport.find(dataContext)?.descriptor?.clientCustomization
            ?.typeHierarchySupport?.findTargetElement(dataContext)

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser =
        when (val configuration = LanguageServerTypeHierarchySupport.find(target)) {
            // When no support matches the target, the platform's not-implemented browser is shown.
            null -> NotImplementedHierarchyBrowser(target)
            else -> LanguageServerTypeHierarchyBrowser(target.project, target, configuration)
        }

    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {
        // Browsers created by other providers keep their current view.
        if (hierarchyBrowser !is LanguageServerTypeHierarchyBrowser) {
            // Browser is not ours
            return
        }

        // Always activate the "supertypes" view
        hierarchyBrowser.changeView(TypeHierarchyBrowserBase.getSupertypesHierarchyType())
    }
}
