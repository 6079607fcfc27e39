// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi

import com.intellij.openapi.extensions.ExtensionPointName

/** Where the description of an element is shown, e.g. in the title of the usages view. */
interface ElementDescriptionLocation

/** Extension point `com.intellij.elementDescriptionProvider`: how an element is described at a location, null where another decides. */
interface ElementDescriptionProvider {
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}

object ElementDescriptionUtil {
    private val PROVIDERS = ExtensionPointName<ElementDescriptionProvider>("com.intellij.elementDescriptionProvider")

    /** The first description the providers give, else the element's name or text. */
    @JvmStatic
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String =
        PROVIDERS.extensionList.firstNotNullOfOrNull { it.getElementDescription(element, location) } ?: (element as? PsiNamedElement)?.name ?: element.text
}
