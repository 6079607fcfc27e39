// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Where completion runs: at [offset] (the caret) of [editor]'s [originalFile]; [position] is the element there. */
class CompletionParameters internal constructor(
    val position: PsiElement,
    val originalFile: PsiFile,
    val completionType: CompletionType,
    val offset: Int,
    val editor: Editor,
    val isAutoPopup: Boolean,
)
