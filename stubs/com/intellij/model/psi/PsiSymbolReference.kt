// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model.psi

import com.intellij.model.Symbol
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/** A reference from a range of [getElement] to the symbols it resolves to. */
interface PsiSymbolReference {
    fun getElement(): PsiElement
    fun getRangeInElement(): TextRange
    fun resolveReference(): Collection<Symbol>
}
