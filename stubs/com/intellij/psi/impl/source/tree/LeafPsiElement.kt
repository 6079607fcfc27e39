// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi.impl.source.tree

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement

/** An element without children: a token of the text. */
abstract class LeafPsiElement : UserDataHolderBase(), PsiElement
