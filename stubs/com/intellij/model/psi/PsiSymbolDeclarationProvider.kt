// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model.psi

import com.intellij.psi.PsiElement

/** Extension point `com.intellij.psi.declarationProvider`: the symbols declared at an offset of an element. */
interface PsiSymbolDeclarationProvider {
    fun getDeclarations(element: PsiElement, offsetInElement: Int): Collection<PsiSymbolDeclaration>
}
