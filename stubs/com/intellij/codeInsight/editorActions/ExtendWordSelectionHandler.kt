// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/** Offers the ranges around [select]'s cursor offset that Extend Selection may select next, for the elements it [canSelect]. */
interface ExtendWordSelectionHandler {
    fun canSelect(e: PsiElement): Boolean

    fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange?>?
}
