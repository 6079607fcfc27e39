// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi

import com.intellij.openapi.extensions.ExtensionPointName

/** Describes elements (`com.intellij.elementDescriptionProvider`), e.g. for the titles and tooltips that name them. */
interface ElementDescriptionProvider {
    /** The description of [element] at [location], null to leave it to the other providers. */
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}

/** Where a description is shown. */
abstract class ElementDescriptionLocation

object ElementDescriptionUtil {
    private val PROVIDERS = ExtensionPointName<ElementDescriptionProvider>("com.intellij.elementDescriptionProvider")

    /** The first description the providers give, else the element's name or text. */
    @JvmStatic
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String =
        PROVIDERS.extensionList.firstNotNullOfOrNull { it.getElementDescription(element, location) } ?: (element as? PsiNamedElement)?.name ?: element.text
}
