// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/** What Alt+Enter lists at the caret of an editor. */
object ShowIntentionsPass {
    private val INTENTIONS = ExtensionPointName<IntentionAction>("com.intellij.intentionAction")

    /** The quick fixes of the annotations at the caret, then the registered intentions; each only where available. */
    class IntentionsInfo(val errorFixesToShow: List<IntentionAction>, val intentionsToShow: List<IntentionAction>)

    @JvmStatic
    fun getActionsToShow(editor: Editor, file: PsiFile): IntentionsInfo {
        val project = file.project
        val offset = editor.caretModel.offset
        val annotations = file.virtualFile?.let { DaemonCodeAnalyzer.getInstance(project).getFileHighlights(it) }.orEmpty()
        val fixes = annotations.filter { offset in it.range.startOffset..it.range.endOffset }.flatMap { it.quickFixes }
        return IntentionsInfo(
            fixes.filter { it.isAvailable(project, editor, file) },
            INTENTIONS.extensionList.filter { it.isAvailable(project, editor, file) },
        )
    }
}
