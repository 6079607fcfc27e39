// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hint

import com.intellij.lang.LanguageExtension
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The IDE's Parameter Info action. */
object ShowParameterInfoHandler {
    private val handlers = LanguageExtension<ParameterInfoHandler<*, *>>("com.intellij.codeInsight.parameterInfo")

    /**
     * Shows parameter info at the caret of [editor]: the first handler registered for the file's language that finds an
     * owner there shows its hint. Returns the hint, null where none opens. Called on a background thread.
     */
    @JvmStatic
    fun invoke(project: Project, editor: Editor, file: PsiFile): ParameterInfoController? {
        for (handler in handlers.allForLanguage(file.language)) {
            @Suppress("UNCHECKED_CAST")
            handler as ParameterInfoHandler<PsiElement, Any>
            val context = CreateContext(project, file, editor.caretModel.offset, editor)
            val owner = runReadAction { handler.findElementForParameterInfo(context) } ?: continue
            ApplicationManager.getApplication().invokeAndWait { handler.showParameterInfo(owner, context) }
            val shown = context.shown ?: continue
            return ParameterInfoController(project, editor, file, handler, context.itemsToShow.orEmpty(), shown).apply { updateComponent() }
        }
        return null
    }

    private class CreateContext(override val project: Project, override val file: PsiFile, override val offset: Int, override val editor: Editor) :
        CreateParameterInfoContext {
        override var itemsToShow: Array<out Any>? = null
        var shown: PsiElement? = null

        /**
         * This stub records the owner only and ignores offset and handler; the platform opens the
         * hint popup at offset.
         */
        override fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<*, *>) {
            shown = element
        }
    }
}
