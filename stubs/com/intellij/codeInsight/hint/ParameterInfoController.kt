// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hint

import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Color

/** An open parameter info hint of [editor]: it shows [items] for the argument owner [owner]. */
class ParameterInfoController internal constructor(
    private val project: Project,
    private val editor: Editor,
    private val file: PsiFile,
    private val handler: ParameterInfoHandler<PsiElement, Any>,
    private val items: Array<out Any>,
    private var owner: PsiElement,
) {
    /**
     * What the hint shows, one line per item: the highlighted item is marked `>`, the current parameter is in `<b>`;
     * null once the hint is closed.
     */
    @Volatile
    var shown: List<String>? = null
        private set

    /** Brings the hint up to date with the caret and the text, as the IDE does after each move or edit; on a background thread. */
    fun updateComponent() = runReadAction {
        val context = UpdateContext(project, file, editor.caretModel.offset, editor, owner)
        val current = handler.findElementForUpdatingParameterInfo(context)
        if (current == null) {
            shown = null
            return@runReadAction
        }
        handler.updateParameterInfo(current, context)
        owner = context.parameterOwner ?: current
        shown = items.map { item ->
            val text = UIContext(context.currentParameter).also { handler.updateUI(item, it) }.text
            (if (item == context.highlightedParameter) "> " else "  ") + text
        }
    }

    private class UpdateContext(
        override val project: Project,
        override val file: PsiFile,
        override val offset: Int,
        override val editor: Editor,
        override var parameterOwner: PsiElement?,
    ) : UpdateParameterInfoContext {
        override var isPreservedOnHintHidden = false
        override var currentParameter = 0
        override var highlightedParameter: Any? = null
    }

    private class UIContext(override val currentParameterIndex: Int) : ParameterInfoUIContext {
        override val defaultParameterColor: Color = Color.WHITE
        var text = ""

        override fun setupUIComponentPresentation(
            text: String, highlightStartOffset: Int, highlightEndOffset: Int,
            isDisabled: Boolean, strikeout: Boolean, isDisabledBeforeHighlight: Boolean, background: Color,
        ): String {
            this.text = if (highlightStartOffset < 0) text else
                text.substring(0, highlightStartOffset) + "<b>" + text.substring(highlightStartOffset, highlightEndOffset) + "</b>" + text.substring(highlightEndOffset)
            return this.text
        }
    }
}
