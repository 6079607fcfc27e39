// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.parameterInfo

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Color

/**
 * Parameter info: finds the owner of the arguments at the caret (a call) and the items ([P], e.g. signatures)
 * that the hint shows for it, then keeps the hint up to date as the caret moves and the text changes.
 */
interface ParameterInfoHandler<O : PsiElement, P> {
    fun isWhitespaceSensitive(): Boolean = false

    /** On a background thread in a read action: the owner at the caret, setting [CreateParameterInfoContext.itemsToShow]. */
    fun findElementForParameterInfo(context: CreateParameterInfoContext): O?

    /** On the EDT: shows the hint through [CreateParameterInfoContext.showHint]. */
    fun showParameterInfo(element: O, context: CreateParameterInfoContext)

    /** On a background thread in a read action: the owner now, null to close the hint. */
    fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): O?

    /** Sets the current parameter and the highlighted item of [context]. */
    fun updateParameterInfo(parameterOwner: O, context: UpdateParameterInfoContext)

    /** Presents [item] through [ParameterInfoUIContext.setupUIComponentPresentation]. */
    fun updateUI(item: P, context: ParameterInfoUIContext)
}

interface ParameterInfoContext {
    val project: Project
    val file: PsiFile
    val offset: Int
    val editor: Editor
}

interface CreateParameterInfoContext : ParameterInfoContext {
    var itemsToShow: Array<out Any>?

    fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<*, *>)
}

interface UpdateParameterInfoContext : ParameterInfoContext {
    var parameterOwner: PsiElement?
    var isPreservedOnHintHidden: Boolean
    var currentParameter: Int
    var highlightedParameter: Any?
}

interface ParameterInfoUIContext {
    val currentParameterIndex: Int
    val defaultParameterColor: Color

    /** Shows [text] with `[highlightStartOffset, highlightEndOffset)` highlighted (none for -1) and returns what is shown. */
    fun setupUIComponentPresentation(
        text: String,
        highlightStartOffset: Int,
        highlightEndOffset: Int,
        isDisabled: Boolean,
        strikeout: Boolean,
        isDisabledBeforeHighlight: Boolean,
        background: Color,
    ): String
}
