// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi

/** Describes elements (`com.intellij.elementDescriptionProvider`), e.g. for the titles and tooltips that name them. */
interface ElementDescriptionProvider {
    /** The description of [element] at [location], null to leave it to the other providers. */
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}

/** Where a description is shown. */
abstract class ElementDescriptionLocation
