/*
 * Connects language-server call hierarchy support to the IDE's hierarchy action. The target comes
 * from the support's own element finder for the data context. The browser is chosen by whether a
 * configuration is found for that target, with a not-implemented browser when none is.
 * Language-server browsers then open on the callee view.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.NotImplementedHierarchyBrowser
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport

class LanguageServerCallHierarchyProvider : HierarchyProvider {
    override fun getTarget(dataContext: DataContext): PsiElement? =
        LanguageServerCallHierarchySupport
            .find(dataContext)
            ?.descriptor
            ?.clientCustomization
            ?.callHierarchySupport
            ?.findTargetElement(dataContext)

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser {
        val configuration =
            LanguageServerCallHierarchySupport
                .find(target)
        // A null configuration means no language server offers call hierarchy for this element.
        return if (configuration == null) {
            NotImplementedHierarchyBrowser(target)
        } else {
            LanguageServerCallHierarchyBrowser(target.project, target, configuration)
        }
    }

    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {
        if (hierarchyBrowser !is LanguageServerCallHierarchyBrowser) return
        // Runs on every activation of a language-server browser and switches it to callees; other
        // browsers are left unchanged.
        hierarchyBrowser.changeView(CallHierarchyBrowserBase.getCalleeType())
    }
}
