// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.navigation.actions

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

/** Extension point `com.intellij.typeDeclarationProvider`: the declarations of the type of a symbol. */
interface TypeDeclarationProvider {
    fun getSymbolTypeDeclarations(symbol: PsiElement): Array<out PsiElement?>?
}

/** A type declaration provider that also takes the place of the symbol. */
interface TypeDeclarationPlaceAwareProvider : TypeDeclarationProvider {
    fun getSymbolTypeDeclarations(symbol: PsiElement, editor: Editor?, offset: Int): Array<out PsiElement?>?
}
