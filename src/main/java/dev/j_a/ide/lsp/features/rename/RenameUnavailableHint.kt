package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.editor.Editor
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import java.util.concurrent.atomic.AtomicReference

/**
 * Shows an error hint in [editor] telling the user that the rename is not available.
 *
 * If [serverError] holds an error reported by the language server, its message is part of the hint.
 */
class RenameUnavailableHint(
    private val editor: Editor,
    private val serverError: AtomicReference<ResponseErrorException?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The server error is read only when the hint is shown, so an error stored before this runs is
     * included. Without a message, either because no error was stored or because it had none, the
     * generic text is used instead.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The server message goes in as a bundle argument, so the message template decides where
        // it appears. The scope argument is not used.
        HintManager.getInstance()
            .showErrorHint(
                editor,
                serverError.get()?.responseError?.message?.let { errorMessage ->
                    LanguageServerMessageBundle.i18n("rename.serverError.unavailable", errorMessage)
                } ?: LanguageServerMessageBundle.i18n("rename.error.unavailable")
            )
    }
}
