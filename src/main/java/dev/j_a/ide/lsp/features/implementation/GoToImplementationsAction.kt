/*
 * An editor action that asks every language server configured for the implementation request which
 * code implements the element at the caret, then takes the user there. update enables the action
 * only for single-element language server files that have an editor and at least one server
 * configuration supporting the feature. actionPerformed runs findImplementations under a modal
 * progress dialog. That function queries each server in turn, turns the replies into navigation
 * targets and drops targets that cover the caret itself. The outcome becomes a direct jump, a
 * chooser popup, or an error hint when nothing was found; this UI step runs on the dispatch thread
 * after the progress dialog ends.
 */
package dev.j_a.ide.lsp.features.implementation

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import com.intellij.ui.list.TargetPopup
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.psi.LanguageServerNavigationTarget
import dev.j_a.ide.lsp.lsp4j.Ranges

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

class GoToImplementationsAction : AnAction(
    LanguageServerMessageBundle.i18n("goToImplementation.action.text")
), DumbAware {
    /**
     * Updates run on a background thread, so the server configuration lookup in update does not
     * block the UI.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val psiFile = e.getData(CommonDataKeys.PSI_FILE)
        // Files that fail this check hide the action before any server configuration is consulted.
        if (!LanguageServerPSI.isSingleElementFile(psiFile)) {
            e.presentation.isEnabledAndVisible = false
            return
        }
        val editor = e.getData(CommonDataKeys.EDITOR)
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
        // With no project the expression is null, and the comparison with true turns that into
        // false; file may still be null when it is passed to isSupported.
        val isServerSupported = e.project?.let { project ->
            LanguageServerManager.getInstance(project).serverConfigurations().any {
                it.isSupported(file, ServerFeatures.TextDocument.implementation, ClientFeatures.TextDocument.implementation)
            }
        } == true
        e.presentation.isEnabledAndVisible = editor != null && psiFile != null &&
                isServerSupported
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
        val psiFile = e.getData(CommonDataKeys.PSI_FILE) ?: return
        // The caret offset is read once, so every server is queried at the same offset even if the
        // caret moves while the progress dialog is open.
        val editorOffset = runReadAction { editor.caretModel.offset }

        val result = runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n("goToImplementation.action.progress.title")
        ) {
            val implementations = findImplementations(project, psiFile, file, editor, editorOffset)
            // Zero targets give null, which leads to the error hint; one target is opened directly
            // without a popup; two or more produce a chooser.
            when {
                implementations.isEmpty() -> null
                implementations.size == 1 -> SingleElementResult(implementations.single())
                else -> {
                    // Each target is paired with its presentation inside a read action; the popup
                    // renders the second item of each pair and navigates with the first.
                    val popupItems = readAction {
                        implementations.map { it to it.createTargetPresentation(project) }
                    }
                    val popup = TargetPopup.buildTargetPopup(popupItems, { it.second }) {
                        it.first.navigateToTarget(project, true)
                    }.setTitle(
                        LanguageServerMessageBundle.i18n("goToImplementation.action.popup.title")
                    ).createPopup()
                    MultipleElementResult(popup)
                }
            }
        }
        when (result) {
            null -> showNotFoundMessage(editor)
            else -> result.navigate(project, editor)
        }
    }

    private fun showNotFoundMessage(editor: Editor) {
        val message = LanguageServerMessageBundle.i18n("goToImplementation.action.error.noImplementationsFound")
        HintManager.getInstance().showErrorHint(editor, message)
    }

    /**
     * The progress block returns plain result objects, and navigate performs the UI work later on
     * the dispatch thread, which both implementations assert.
     */
    private sealed interface ImplementationResult {
        @RequiresEdt
        fun navigate(project: Project, editor: Editor)
    }

    private class SingleElementResult(val implementation: LanguageServerNavigationTarget) : ImplementationResult {
        override fun navigate(project: Project, editor: Editor) {
            ThreadingAssertions.assertEventDispatchThread()
            implementation.navigateToTarget(project, true)
        }
    }

    private class MultipleElementResult(val popup: JBPopup) : ImplementationResult {
        override fun navigate(project: Project, editor: Editor) {
            ThreadingAssertions.assertEventDispatchThread()
            popup.showInBestPositionFor(editor)
        }
    }

    /**
     * Servers are queried one after another, so results keep server order; a server whose response
     * is null adds nothing.
     */
    private suspend fun findImplementations(
        project: Project, psiFile: PsiFile, file: VirtualFile, editor: Editor, editorOffset: Int
    ): List<LanguageServerNavigationTarget> {
        val serverConfigurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.implementation, ClientFeatures.TextDocument.implementation)
        }
        // With no supporting server configuration, no request is sent and the caller shows the
        // not-found hint.
        if (serverConfigurations.isEmpty()) return emptyList()

        val identifier = DocumentUri.of(file).asIdentifier()
        val results = arrayListOf<LanguageServerNavigationTarget>()
        for (serverConfiguration in serverConfigurations) {
            // This check runs between servers, so cancelling the progress dialog stops the loop
            // before the next request is sent.
            coroutineContext.ensureActive()
            // The element name comes from each server's own syntax support and is stored in every
            // target built from that server's response.
            val elementName = readAction {
                serverConfiguration.descriptor.clientCustomization.languageSyntaxSupport
                    .findElementName(psiFile, editorOffset, editor.document)
            }
            // The same offset can map to different positions under different encodings; for
            // example, a non-ASCII character before the caret counts differently in UTF-8 and
            // UTF-16 columns.
            val position = readAction {
                serverConfiguration.positionEncoding.offsetToPosition(editor.document, editorOffset)
            }
            val request = ImplementationRequest(identifier, position, serverConfiguration)
            val response = serverConfiguration.sendRequestAsync(request) ?: continue
            // The response has a left and a right form, and both are mapped to targets in the same
            // way; any other case contributes nothing.
            val targets: List<LanguageServerNavigationTarget> = when {
                response.isLeft -> response.left.map {
                    LanguageServerNavigationTarget.of(serverConfiguration.id, it, elementName)
                }
                response.isRight -> response.right.map {
                    LanguageServerNavigationTarget.of(serverConfiguration.id, it, elementName)
                }
                else -> emptyList()
            }
            // filter out "implementations" that are same as current element
            targets.filterTo(results) { !Ranges.contains(it.targetRange, position) }
        }
        // The list is empty when every server returned null or returned only targets containing
        // the caret position.
        return results
    }
}
