package dev.j_a.ide.lsp.features.onTypeFormatting

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import java.util.concurrent.CancellationException

object LanguageServerOnTypeFormatting {

    /**
     * Should be executed when a character is typed.
     */
    fun processOnTypeFormatting(editor: Editor, file: PsiFile, c: Char) {
        // Must run inside a write action; the caret offset and modification stamp are read from
        // the live document.
        ThreadingAssertions.assertWriteAccess();

        val project = file.project;
        val vFile = editor.virtualFile ?: return;

        // Find the first language server supporting onTypeFormatting. If there is none, return
        val configuration = LanguageServerManager.getInstance(project).serverConfigurations().firstOrNull {
            // Only the first matching server is used, even if several support on-type formatting.
            it.isSupported(vFile,
                ServerFeatures.TextDocument.onTypeFormatting,
                ClientFeatures.TextDocument.onTypeFormatting)
        } ?: return;

        val capabilities = configuration.getValueIfSupported(vFile,
            ServerFeatures.TextDocument.onTypeFormatting,
            ClientFeatures.TextDocument.onTypeFormatting)
            ?: return;

        // Check if the typed character is in the list of trigger characters
        val onTypeFormattingTriggerCharacters = mutableSetOf<Char>();
        // Only the first character of each trigger string is checked; an empty trigger string
        // would throw here.
        onTypeFormattingTriggerCharacters.add(capabilities.firstTriggerCharacter[0]);   // TODO: Handle the possibility of more than 1 char?
        capabilities.moreTriggerCharacter?.forEach { onTypeFormattingTriggerCharacters.add(it[0])}
        // Returning before building options avoids any server traffic on ordinary typing.
        if (c !in onTypeFormattingTriggerCharacters) return     // Not a trigger char, no request should be sent to a server

        val fileType = file.fileType;

        val editorSettings = EditorSettingsExternalizable.getInstance()
        val codeStyleSettings = CodeStyle.getSettings(file)

        val formattingOptions = FormattingOptions();
        // The server expects insertSpaces, the inverse of the tab setting.
        formattingOptions.isInsertSpaces = !codeStyleSettings.useTabCharacter(fileType)
        formattingOptions.tabSize = codeStyleSettings.getTabSize(fileType)
        formattingOptions.isInsertFinalNewline = editorSettings.isEnsureNewLineAtEOF
        formattingOptions.isTrimFinalNewlines = editorSettings.isRemoveTrailingBlankLines
        // Only the `Whole` setting of `editorSettings.stripTrailingSpaces` trims all trailing whitespace
        formattingOptions.isTrimTrailingWhitespace = editorSettings.stripTrailingSpaces.equals(EditorSettingsExternalizable.STRIP_TRAILING_SPACES_WHOLE)

        // Position and options are captured now, before the async request, so they match the
        // document at typing time.
        val documentUri = DocumentUri.of(vFile);

        // Convert the current caret position to an LSP-compatible position
        val position = configuration.positionEncoding.offsetToPosition(editor.document, editor.caretModel.offset);

        // Ensures that, if any document changes have been made after the request has been initiated,
        // the request is canceled
        val modStampBeforeRequest = editor.document.modificationStamp;

        // Runs later, possibly after more edits; both stamp checks drop the request if the
        // document changed.
        configuration.sendRequest { server ->
            if (editor.document.modificationStamp != modStampBeforeRequest) return@sendRequest

            try {
                val textDocument = server.textDocumentService;

                val typeFormattingParams = DocumentOnTypeFormattingParams()
                typeFormattingParams.textDocument = documentUri.asIdentifier();
                typeFormattingParams.position = position;
                typeFormattingParams.ch = c.toString();
                typeFormattingParams.options = formattingOptions;

                // The call's value goes straight into the null-or-empty check, so it is used as a
                // list of edits.
                val result = textDocument.onTypeFormatting(typeFormattingParams)

                // Checked again after the reply so edits computed for an older text are never
                // applied.
                if (editor.document.modificationStamp != modStampBeforeRequest) return@sendRequest
                if (result.isNullOrEmpty()) return@sendRequest

                // Wrapped in a command so the formatting appears as one undoable step.
                writeCommandAction(project, LanguageServerMessageBundle.i18n("onTypeFormatting.commandName")) {
                    TextEdits.applyTextEditsInWriteAction(editor.document, configuration.positionEncoding, result)
                }
            } catch (e: Exception) {
                // Cancellation is expected when typing continues and is silently ignored.
                if (e is CancellationException) return@sendRequest      // Do not log
                configuration.logger.debug("onTypeFormatting failed", e)
                return@sendRequest
            }
        }
    }
}
