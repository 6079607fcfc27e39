/*
 * Handles clicks on language server inlay hints. The click's string payload is decoded from JSON
 * into a server ID, the hint as first sent and the clicked label part, and the server
 * configuration is looked up from that ID. The hint is then resolved under a modal progress, its
 * text edits are applied, and the resolved label part's command and location are used.
 * encodeInlayPayload and decodeInlayPayload both use the default Gson, so a payload encoded when a
 * hint is built decodes unchanged on click.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayActionPayload
import com.intellij.codeInsight.hints.declarative.StringInlayActionPayload
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.workspace.WorkspaceEdits
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintLabelPart
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.TextEdit

class LanguageServerInlayActionHandler : InlayActionHandler {
    companion object {
        /**
         * Tags every payload built by encodeInlayPayload, linking the click data to this handler.
         */
        const val ID = "dev.j_a.lsp.inlay.action"
    }

    override fun handleClick(editor: Editor, payload: InlayActionPayload) {
        val project = editor.project ?: return
        val file = editor.virtualFile ?: return

        // The cast throws for any other payload type and lets payload be passed below as a
        // StringInlayActionPayload.
        payload as StringInlayActionPayload
        val inlayPayload = decodeInlayPayload(payload)

        // The click is dropped silently when no configuration matches the stored server ID.
        val configuration =
            LanguageServerManager.getInstance(project).findServerConfiguration(inlayPayload.serverId) ?: return

        // Fetch the additional data for the hint by sending a resolve request to the LS.
        val resolvedHint = runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n("inlay.action.resolvingHint")
        ) {
            // With no stored hint, or a null answer from the server, the click ends here, even
            // when a label part was stored.
            inlayPayload.serverHint?.let { serverHint -> resolveServerHint(serverHint, file, configuration) }
        } ?: return

        resolvedHint.textEdits?.let { edits ->
            if (edits.isNotEmpty()) {
                applyTextEdits(editor, configuration.positionEncoding, edits)
            }
        }

        inlayPayload.labelPart?.let { labelPart ->
            applyLabelPart(project, configuration, inlayPayload.serverHint, resolvedHint, labelPart)
        }
    }

    private fun applyLabelPart(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        unresolvedHint: InlayHint?,
        resolvedHint: InlayHint,
        labelPart: InlayHintLabelPart
    ) {
        // Finds the clicked part's index in the unresolved label list and takes the part at the
        // same index in the resolved hint, so a click on the second part gives index 1. An
        // unmatched part gives -1, getOrNull(-1) yields null, and nothing runs. A plain string
        // label also yields null.
        val resolvedLabelPart = unresolvedHint?.label?.right?.indexOf(labelPart)
            ?.let { resolvedHint.label?.right?.getOrNull(it) }

        // A part may carry both a command and a location: the command is sent first, then the
        // editor navigates.
        resolvedLabelPart?.command?.let {
            executeCommand(configuration, it)
        }

        resolvedLabelPart?.location?.let { location ->
            navigateToLocation(project, configuration, location)
        }
    }

    private fun applyTextEdits(
        editor: Editor,
        positionEncoding: PositionEncoding,
        textEdits: Collection<TextEdit>
    ) {
        // Runs the edits as one undoable command, named by the bundle message.
        WriteCommandAction.runWriteCommandAction(
            editor.project,
            LanguageServerMessageBundle.i18n("inlay.action.applyEdit"),
            null,
            {
                WorkspaceEdits.applyTextEditsInsideWriteAction(positionEncoding, editor.document, textEdits)
            })

        // Restarts analysis so hints and highlighting are recomputed for the edited text.
        DaemonCodeAnalyzer.getInstance(editor.project).restart()
    }

    private fun executeCommand(configuration: LanguageServerConfiguration<*>, command: Command) {
        LanguageServerCommand.executeCommand(
            configuration,
            ExecuteCommandParams(command.command, command.arguments)
        )
    }

    private fun navigateToLocation(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        location: Location
    ) {
        val document = DocumentUri.of(location.uri).findDocument(project)
        if (document != null) {
            val virtualFile = FileDocumentManager.getInstance().getFile(document)
            if (virtualFile != null) {
                // Converts the range start from the server's position encoding into a document
                // offset. Nothing happens when the URI maps to no document or file.
                val targetOffset = configuration.positionEncoding.positionToOffset(document, location.range.start)
                OpenFileDescriptor(
                    project,
                    virtualFile,
                    targetOffset
                ).navigate(true)
            }
        }
    }

    private suspend fun resolveServerHint(
        hint: InlayHint,
        file: VirtualFile,
        configuration: LanguageServerConfiguration<*>
    ): InlayHint? {
        // We need to send a `inlayHint/resolve` request if
        // - `tooltip`, `textEdits` is null or
        // - a `label` part does not define a `location` or `command`
        val shouldResolve = hint.tooltip == null || hint.textEdits == null ||
                (hint.label.isRight && hint.label.right.any { it.location == null || it.command == null })
        // Resolves only when both server and client support inlayHint/resolve. One label part that
        // lacks either a location or a command is enough to trigger it. Otherwise the hint is
        // returned as it came.
        if (configuration.isSupported(file, ServerFeatures.TextDocument.inlayHintResolve, ClientFeatures.TextDocument.inlayHintResolve) && shouldResolve) {
            return configuration.sendRequestAsync {
                it.textDocumentService.resolveInlayHint(hint)
            }
        }

        return hint
    }
}

/**
 * Serializes the payload to JSON with the default Gson and tags it with ID.
 */
fun encodeInlayPayload(payload: LanguageServerInlayActionPayload): InlayActionData {
    return InlayActionData(
        StringInlayActionPayload(LanguageServerGson.getDefaultGson().toJson(payload)),
        LanguageServerInlayActionHandler.ID
    )
}

private fun decodeInlayPayload(payload: StringInlayActionPayload): LanguageServerInlayActionPayload {
    return LanguageServerGson.getDefaultGson().fromJson<LanguageServerInlayActionPayload>(payload.text, LanguageServerInlayActionPayload::class.java)
}
