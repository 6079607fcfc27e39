// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.psi.PsiElement

/** A node of a syntax tree, the one of [psi]. */
interface ASTNode {
    val psi: PsiElement
}
