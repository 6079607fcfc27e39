/*
 * Opens the completion popup on its own when a typed character is a completion trigger character
 * of a language server for the file. On each typed character it merges the trigger characters from
 * every configured server where server and client support completion for the file. On a match it
 * schedules the popup; the completion provider then sees an auto popup and sends that character as
 * the trigger.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

internal class LanguageServerCompletionTypedHandler : TypedHandlerDelegate() {
    override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): TypedHandlerDelegate.Result {
        val virtualFile = file.virtualFile
        val triggerCharacters = LinkedHashSet<Char>()
        // Every configured server is visited, and a server without completion support for the file
        // adds nothing through the null-to-empty fallback.
        for (serverConfig in LanguageServerManager.getInstance(project).serverConfigurations()) {
            triggerCharacters.addAll(
                serverConfig.getValueIfSupported(
                    file = virtualFile,
                    serverFeature = ServerFeatures.TextDocument.completionTriggerCharacters,
                    clientFeature = ClientFeatures.TextDocument.completion
                ) ?: emptyList()
            )
        }
        // STOP keeps later delegates from handling this character's auto popup check; CONTINUE
        // leaves the decision to them.
        return if (charTyped in triggerCharacters) {
            AutoPopupController.getInstance(project).scheduleAutoPopup(editor)
            TypedHandlerDelegate.Result.STOP
        } else {
            TypedHandlerDelegate.Result.CONTINUE
        }
    }

}
