// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.editorActions.enter

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** Takes part in pressing Enter: `com.intellij.enterHandlerDelegate` extensions, asked in their order. */
interface EnterHandlerDelegate {
    /**
     * The platform's Result also has Default and its indent variants.
     */
    enum class Result { Continue, Stop }

    /** After the line break is inserted, in the same write command; Stop asks no further delegate. */
    fun postProcessEnter(file: PsiFile, editor: Editor, dataContext: DataContext): Result
}

/** A delegate that changes nothing unless it overrides a step. */
open class EnterHandlerDelegateAdapter : EnterHandlerDelegate {
    override fun postProcessEnter(file: PsiFile, editor: Editor, dataContext: DataContext): EnterHandlerDelegate.Result =
        EnterHandlerDelegate.Result.Continue
}
