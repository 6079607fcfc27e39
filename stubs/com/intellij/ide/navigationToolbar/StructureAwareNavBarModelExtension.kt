// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.navigationToolbar

import com.intellij.lang.Language
import com.intellij.psi.PsiElement

/**
 * A `com.intellij.navbar` extension for the files of its language: the navigation bar follows their structure
 * view down to the element at the caret ([NavBarModel]), and this extension names the elements on the way.
 */
abstract class StructureAwareNavBarModelExtension {
    abstract fun getLanguage(): Language

    open fun isAcceptableLanguage(psiElement: PsiElement?): Boolean = psiElement?.containingFile?.language == getLanguage()

    /** The text of [item] (a structure view value) in the bar, null to leave it to the IDE. */
    open fun getPresentableText(item: Any?): String? = null
}
