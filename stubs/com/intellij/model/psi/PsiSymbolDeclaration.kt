// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model.psi

import com.intellij.model.Symbol
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/** The declaration of a symbol in a range of an element. */
interface PsiSymbolDeclaration {
    fun getDeclaringElement(): PsiElement
    fun getRangeInDeclaringElement(): TextRange
    fun getSymbol(): Symbol
}
