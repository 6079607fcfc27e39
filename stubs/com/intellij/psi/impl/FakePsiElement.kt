// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** An element that stands in no file's PSI: its project is its parent's; a subclass says where it is. */
abstract class FakePsiElement : UserDataHolderBase(), PsiElement {
    abstract override fun getParent(): PsiElement

    override fun getProject(): Project = parent.project

    override fun getContainingFile(): PsiFile? = parent.containingFile

    override fun getText(): String? = null

    override fun isValid(): Boolean = true
}
