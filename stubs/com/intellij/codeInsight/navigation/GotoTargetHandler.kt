// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.navigation

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction.PsiElementNavigationTarget
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.ui.list.TargetPopup

/**
 * Goes from the element at the caret to the targets [getSourceAndTargetElements] finds for it: one target is opened,
 * several are offered in a popup, none shows [getNotFoundMessage] as a hint.
 */
abstract class GotoTargetHandler : CodeInsightActionHandler {
    protected abstract fun getFeatureUsedKey(): String?

    protected abstract fun getSourceAndTargetElements(editor: Editor?, file: PsiFile?): GotoData?

    protected abstract fun getNotFoundMessage(project: Project, editor: Editor, file: PsiFile): String

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        val data = getSourceAndTargetElements(editor, file)
        val targets = data?.targets.orEmpty().map(::PsiElementNavigationTarget)
        when (targets.size) {
            0 -> HintManager.getInstance().showErrorHint(editor, getNotFoundMessage(project, editor, file))
            1 -> targets.single().navigationRequest()?.navigate(true)
            else -> TargetPopup.buildTargetPopup(targets, { it.computePresentation() }, { it.navigationRequest()?.navigate(true) })
                .setTitle("Choose Target of ${(data!!.source as? PsiNamedElement)?.name ?: data.source.text}").createPopup().showInBestPositionFor(editor)
        }
    }

    /** What the caret is on ([source]), where it can go ([targets]) and the further entries of the popup. */
    class GotoData(val source: PsiElement, val targets: Array<PsiElement>, val additionalActions: List<AdditionalAction>)

    /** An entry of the popup besides the targets. */
    interface AdditionalAction
}
