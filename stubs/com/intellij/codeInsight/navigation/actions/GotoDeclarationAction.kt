// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.navigation.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.navigation.NavigatableSymbol
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.navigation.NavigationRequest
import com.intellij.platform.backend.navigation.NavigationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.ui.list.TargetPopup

/**
 * Go to Declaration at the caret: the `com.intellij.gotoDeclarationHandler` extensions are asked first; where none
 * answers, the reference at the caret (`com.intellij.psi.implicitReferenceProvider`) is resolved to symbols, which give
 * their navigation targets. One target is navigated to, several are offered in a popup, none shows a hint.
 */
class GotoDeclarationAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
        val offset = editor.caretModel.offset
        val targets = runWithModalProgressBlocking(project, "Resolving reference...") {
            readAction { (handlerTargets(file, offset, editor) ?: symbolTargets(project, file, offset)).map { it to it.computePresentation() } }
        }
        when (targets.size) {
            // With no target this stub only shows the hint, whereas IntelliJ, when the caret is on
            // a declaration itself, shows that declaration's usages instead.
            0 -> HintManager.getInstance().showErrorHint(editor, "Cannot find declaration to go to")
            1 -> targets.single().first.navigationRequest()?.navigate(true)
            else -> TargetPopup.buildTargetPopup(targets, { it.second }, { it.first.navigationRequest()?.navigate(true) })
                .setTitle("Choose Declaration").createPopup().showInBestPositionFor(editor)
        }
    }

    /**
     * A handler that returns an empty array stops the search here, and the empty list also skips
     * symbol resolution; IntelliJ moves on to the other handlers and then to the reference when no
     * targets result.
     */
    private fun handlerTargets(file: PsiFile, offset: Int, editor: Editor): List<NavigationTarget>? =
        HANDLERS.extensionList.firstNotNullOfOrNull { it.getGotoDeclarationTargets(file.findElementAt(offset), offset, editor) }
            ?.map(::PsiElementNavigationTarget)

    private fun symbolTargets(project: Project, file: PsiFile, offset: Int): List<NavigationTarget> {
        val element = file.findElementAt(offset) ?: return emptyList()
        val reference = REFERENCE_PROVIDERS.extensionList.firstNotNullOfOrNull { it.getImplicitReference(element, offset - element.textRange.startOffset) }
        return reference?.resolveReference().orEmpty().flatMap { (it as? NavigatableSymbol)?.getNavigationTargets(project).orEmpty() }
    }

    /** An element as a target: its name (else its text) in its file. */
    internal class PsiElementNavigationTarget(private val element: PsiElement) : NavigationTarget {
        override fun computePresentation(): TargetPresentation =
            TargetPresentation.builder((element as? PsiNamedElement)?.name ?: element.text).locationText(element.containingFile.name, null).presentation()

        override fun navigationRequest(): NavigationRequest? = element.containingFile.virtualFile?.let {
            NavigationRequest.sourceNavigationRequest(element.project, it, element.textOffset, element.textRange)
        }
    }

    private companion object {
        val HANDLERS = ExtensionPointName<GotoDeclarationHandler>("com.intellij.gotoDeclarationHandler")
        val REFERENCE_PROVIDERS = ExtensionPointName<ImplicitReferenceProvider>("com.intellij.psi.implicitReferenceProvider")
    }
}
