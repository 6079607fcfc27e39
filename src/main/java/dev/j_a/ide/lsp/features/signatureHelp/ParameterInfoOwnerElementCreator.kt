/*
 * Asks language servers for signature help at one caret offset and wraps the first non-null answer
 * in a fake owner element for the parameter-info handler. It is a suspend function object: the
 * constructor captures the file, editor, caret offset and server list, and invoke runs the
 * requests inside the caller's coroutine scope. Each request carries the document URI, the caret
 * position converted with that server's position encoding, and a context that marks a retrigger
 * whenever earlier help exists. Cancellation propagates to the caller, while other failures are
 * logged and the next server is tried.
 */
package dev.j_a.ide.lsp.features.signatureHelp

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureHelpTriggerKind

internal class ParameterInfoOwnerElementCreator(
    private val virtualFile: VirtualFile,
    private val serverConfigurations: Collection<LanguageServerConfiguration<*>>,
    private val previousSignatureHelp: SignatureHelp?,
    private val editor: Editor,
    private val caretOffset: Int,
    private val file: PsiFile,
) : suspend (CoroutineScope) -> LanguageServerParameterInfoHandler.SignatureHelpFakeOwnerPsiElement? {

    override suspend fun invoke(scope: CoroutineScope): LanguageServerParameterInfoHandler.SignatureHelpFakeOwnerPsiElement? {
        val identifier = DocumentUri.of(virtualFile).asIdentifier()

        // Ask each server in turn; the first one returning signature help wins
        for (configuration in serverConfigurations) {
            // Checked before every request, so a cancelled session stops before it contacts the
            // remaining servers.
            scope.ensureActive()

            // Without earlier help the context is Invoked with isRetrigger false; with earlier
            // help it is ContentChange with isRetrigger true, and that help is passed as
            // activeSignatureHelp.
            val params = SignatureHelpParams(
                identifier,
                configuration.positionEncoding.offsetToPosition(editor.document, caretOffset),
                SignatureHelpContext(
                    if (previousSignatureHelp == null) SignatureHelpTriggerKind.Invoked else SignatureHelpTriggerKind.ContentChange,
                    previousSignatureHelp != null
                ).apply {
                    this.activeSignatureHelp = previousSignatureHelp
                }
            )
            try {
                val signatureHelp = configuration.sendRequestAsync(
                    SignatureHelpRequest(params)
                )
                if (signatureHelp != null) {
                    // The hint range comes from the server descriptor's client customization, not
                    // from the server's reply.
                    return LanguageServerParameterInfoHandler.SignatureHelpFakeOwnerPsiElement(
                        file,
                        caretOffset,
                        configuration.id,
                        signatureHelp,
                        configuration.descriptor.clientCustomization.signatureHelp.findHintElementRange(file, editor, caretOffset)
                    )
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that the generic handler below does not log cancellation as a
                // failure and go on to the next server.
                throw cancellation
            } catch (e: Exception) {
                configuration.logger.warn("Failed to request signature help from $configuration", e)
            }
        }
        // Reached when the list is empty, or when every server returned null or failed.
        return null
    }
}
