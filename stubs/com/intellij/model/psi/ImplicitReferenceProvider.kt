// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model.psi

import com.intellij.psi.PsiElement

/** Extension point `com.intellij.psi.implicitReferenceProvider`: references that the PSI itself does not hold. */
interface ImplicitReferenceProvider {
    fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference?
}
