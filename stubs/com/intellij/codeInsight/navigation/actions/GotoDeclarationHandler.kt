// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.navigation.actions

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

/** Extension point `com.intellij.gotoDeclarationHandler`: the targets of Go to Declaration at an offset; null leaves it to others. */
interface GotoDeclarationHandler {
    fun getGotoDeclarationTargets(sourceElement: PsiElement?, offset: Int, editor: Editor): Array<PsiElement>?
}
