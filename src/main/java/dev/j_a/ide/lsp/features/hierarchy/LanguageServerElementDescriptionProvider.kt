/*
 * Describes hierarchy PSI elements by their item's typeName; any other element, or one without an
 * item, gets null.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.features.hierarchy.LazyHierarchyPsiElement

class LanguageServerElementDescriptionProvider : ElementDescriptionProvider {

    override fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String? {
        return (element as? LazyHierarchyPsiElement)?.item?.typeName
    }

}
