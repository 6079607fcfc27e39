/*
 * Editor action that looks up the type definition at the caret through language servers, then
 * either jumps to it or offers a choice. update runs on a background thread and shows the action
 * only when there is an editor and a PSI file that LanguageServerPSI treats as a single-element
 * file, and when at least one server configuration supports typeDefinition on both the server and
 * the client side. actionPerformed runs on the event dispatch thread. It does the lookup under a
 * blocking modal progress that produces null, a single target or a prebuilt popup. The sealed
 * result type lets the lookup finish first, while navigating or showing the popup happens
 * afterwards on the event dispatch thread.
 */
package dev.j_a.ide.lsp.features.typeDefinition

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.list.TargetPopup
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.impl.psi.LanguageServerNavigationTarget

internal class LanguageServerGoToTypeDefinitionAction : AnAction() {

    /**
     * The background thread lets update scan server configurations without blocking the UI.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val editor = CommonDataKeys.EDITOR.getData(e.dataContext)
        val file = CommonDataKeys.PSI_FILE.getData(e.dataContext)
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.dataContext)
        val project = e.project

        // Evaluates to false when there is no project or no configuration supports the feature,
        // and the elvis default covers both cases.
        val enabled = project
            ?.let { LanguageServerManager.getInstance(it) }?.serverConfigurations()
            ?.any {
                it.isSupported(
                    virtualFile,
                    ServerFeatures.TextDocument.typeDefinition,
                    ClientFeatures.TextDocument.typeDefinition
                )
            } ?: false
        e.presentation.isEnabledAndVisible = editor != null && file != null && LanguageServerPSI.isSingleElementFile(file) && enabled
    }

    override fun actionPerformed(e: AnActionEvent) {
        ThreadingAssertions.assertEventDispatchThread()

        val project = e.project ?: return
        val editor = CommonDataKeys.EDITOR.getData(e.dataContext) ?: return
        val file = CommonDataKeys.PSI_FILE.getData(e.dataContext) ?: return
        // Read once on the event dispatch thread, so the lookup uses the caret position from when
        // the action was invoked.
        val caretOffset = editor.caretModel.offset

        val result = runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n("goToTypeDefinition.action.progress.title")
        ) {
            // A null result and an empty list are treated alike, and both end in the not-found
            // hint.
            val typeDefinitions = LanguageServerTypeDefinition.findTypeDefinitions(editor, file, caretOffset)
                ?.takeIf { it.isNotEmpty() }
                ?: return@runWithModalProgressBlocking null

            // With exactly one target no popup is built, so navigation happens directly.
            if (typeDefinitions.size == 1) {
                return@runWithModalProgressBlocking SingleElementResult(typeDefinitions.single())
            }

            // Each pair keeps the target with its presentation, so the popup renders the second
            // part and navigates using the first.
            val targetPresentationEntries = readAction {
                typeDefinitions.map { it to it.createTargetPresentation(project) }
            }
            val popup = TargetPopup.buildTargetPopup(
                targetPresentationEntries,
                { it.second },
                { it.first.navigateToTarget(project, true) }
            ).setTitle(LanguageServerMessageBundle.i18n("goToTypeDefinition.action.popup.title"))
                .createPopup()

            // The popup is only created here, and navigate shows it once the modal progress has
            // closed.
            MultipleElementResult(popup)
        }

        if (result == null) {
            showNotFoundMessage(editor)
            return
        }

        result.navigate(project, editor)
    }

    private fun showNotFoundMessage(editor: Editor) {
        val message = LanguageServerMessageBundle.i18n("goToTypeDefinition.action.error.noImplementationsFound")
        HintManager.getInstance().showErrorHint(editor, message)
    }

    /**
     * Each implementation asserts that it runs on the event dispatch thread, because it opens an
     * editor or a popup.
     */
    private sealed interface TypeDefinitionResult {

        @RequiresEdt
        fun navigate(project: Project, editor: Editor)
    }

    private class SingleElementResult(
        val typeDefinition: LanguageServerNavigationTarget,
    ) : TypeDefinitionResult {

        override fun navigate(project: Project, editor: Editor) {
            ThreadingAssertions.assertEventDispatchThread()

            typeDefinition.navigateToTarget(project, true)
        }
    }

    private class MultipleElementResult(
        val popup: JBPopup
    ) : TypeDefinitionResult {

        override fun navigate(project: Project, editor: Editor) {
            ThreadingAssertions.assertEventDispatchThread()

            // Positions the popup relative to the editor, usually near the caret.
            popup.showInBestPositionFor(editor)
        }
    }

}
