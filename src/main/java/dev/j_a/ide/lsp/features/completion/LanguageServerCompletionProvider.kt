/*
 * Supplies code completion items from language servers. For each completion call, addCompletions
 * picks the configured servers that support completion for the file and queries them one after
 * another. Each request carries the caret position and, for auto popups, the trigger character.
 * Each returned item becomes a prioritized lookup element tagged with user-data keys from
 * LanguageServerCompletionSupport. Cancellation is checked between servers and between items. If
 * any matching server disallows other completions, the result set is stopped so later contributors
 * add nothing.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.completion.BaseCompletionService
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.util.ProcessingContext
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemDefaults
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.CompletionTriggerKind

class LanguageServerCompletionProvider: CompletionProvider<CompletionParameters>(), DumbAware {

    override fun addCompletions(
        parameters: CompletionParameters,
        context: ProcessingContext,
        resultSet: CompletionResultSet
    ) {
        // Checks for cancellation before any server lookup, so an already-cancelled session does
        // no work.
        ProgressManager.checkCanceled()

        // Without a project there are no servers, so nothing is added and other contributors are
        // not stopped.
        val project = parameters.editor.project ?: return
        val originalVirtualFile = parameters.originalFile.virtualFile

        // Sets the platform flag that suppresses word-based completion for this file, even when no
        // server matches.
        parameters.originalFile.putUserData(
            BaseCompletionService.FORBID_WORD_COMPLETION,
            true
        )

        // A server is used only if both the server and the client support completion for this
        // file, and its client customization enables completion for it.
        val serverConfigurations =
            LanguageServerManager.getInstance(project).findServerConfigurations { serverConfig ->
                serverConfig.isSupported(
                    file = originalVirtualFile,
                    serverFeature = ServerFeatures.TextDocument.completion,
                    clientFeature = ClientFeatures.TextDocument.completion
                ) &&
                serverConfig.descriptor.clientCustomization.completionSupport.isEnabled(originalVirtualFile)
            }

        // Requests are made in sequence and each blocks until it returns, so a slow server delays
        // every server after it.
        for (serverConfiguration in serverConfigurations) {
            ProgressManager.checkCanceled()

            addServerCompletions(resultSet, serverConfiguration, originalVirtualFile, parameters)
        }

        if (!showOtherIdeCompletions(serverConfigurations, originalVirtualFile, parameters.originalFile.language)) {
            resultSet.stopHere()
        }
    }

    // Other completions are only shown if every matching server allows them
    private fun showOtherIdeCompletions(
        serverConfigurations: Collection<LanguageServerConfiguration<*>>,
        originalVirtualFile: VirtualFile,
        fileLanguage: com.intellij.lang.Language
    ): Boolean {
        // On an empty collection all returns true, so a file with no completion servers keeps the
        // IDE's other completions.
        return serverConfigurations.all { serverConfig ->
            serverConfig.descriptor.clientCustomization
                .completionSupport
                .showOtherIdeCompletions(originalVirtualFile, fileLanguage)
        }
    }

    private fun addServerCompletions(
        resultSet: CompletionResultSet,
        serverConfiguration: LanguageServerConfiguration<*>,
        originalVirtualFile: VirtualFile,
        parameters: CompletionParameters
    ) {

        val params = createCompletionRequestParams(serverConfiguration, parameters, originalVirtualFile)

        val project = parameters.editor.project ?: return
        // The file URL is computed once per server and shared by every lookup item built from its
        // response.
        val fileUrl = originalVirtualFile.toVirtualFileUrl(WorkspaceModel.getInstance(project).getVirtualFileUrlManager())

        // Blocks the completion thread until the server answers, and cancels the coroutine when
        // the completion progress is cancelled.
        runBlockingCancellable {
            ensureActive()

            // A null response adds nothing for this server.
            val completionResult = serverConfiguration.server.textDocumentService.completion(params)
                ?: return@runBlockingCancellable

            // Left is a bare item list, treated as complete and without item defaults; right is a
            // completion list that carries isIncomplete and itemDefaults.
            if (completionResult.isLeft()) {
                addLookupItems(
                    this,
                    project,
                    fileUrl,
                    resultSet,
                    serverConfiguration,
                    completionResult.left,
                    false,
                    null,
                    parameters
                )
            } else if (completionResult.isRight()) {
                // Inside run, this is the completion list, so the coroutine scope is passed
                // through the labeled this.
                completionResult.right.run {
                    addLookupItems(
                        this@runBlockingCancellable,
                        project,
                        fileUrl,
                        resultSet,
                        serverConfiguration,
                        items,
                        isIncomplete,
                        itemDefaults,
                        parameters
                    )
                }
            }
        }
    }

    private fun createCompletionRequestParams(
        serverConfiguration: LanguageServerConfiguration<*>,
        parameters: CompletionParameters,
        file: VirtualFile
    ): CompletionParams {
        // Converts the caret offset to a line and character position, using the position encoding
        // negotiated with this server.
        val pos = serverConfiguration.positionEncoding.offsetToPosition(parameters.editor.document, parameters.offset)
        // An automatic popup opened by one of the server's trigger characters, typed before the
        // caret, is reported as a trigger-character request with it; any other call as Invoked.
        val triggerCharacter = parameters.editor.document.charsSequence.getOrNull(parameters.offset - 1)?.takeIf {
            // Missing trigger characters count as an empty list. For example, an auto popup after
            // typing '.' with server triggers ['.'] gives TriggerCharacter with "." in the
            // context. The same '.' typed before a manual invocation gives Invoked. At offset 0,
            // getOrNull(-1) is null, which also gives Invoked.
            parameters.isAutoPopup && it in serverConfiguration.getValueIfSupported(
                file,
                ServerFeatures.TextDocument.completionTriggerCharacters,
                ClientFeatures.TextDocument.completion
            ).orEmpty()
        }
        val triggerKind =
            if (triggerCharacter != null) CompletionTriggerKind.TriggerCharacter else CompletionTriggerKind.Invoked
        return CompletionParams(
            DocumentUri.of(file).asIdentifier(),
            pos,
            CompletionContext(triggerKind, triggerCharacter?.toString())
        )
    }

    private fun addLookupItems(
        scope: CoroutineScope,
        project: com.intellij.openapi.project.Project,
        fileUrl: VirtualFileUrl,
        resultSet: CompletionResultSet,
        serverConfiguration: LanguageServerConfiguration<*>,
        items: List<CompletionItem>,
        isIncomplete: Boolean,
        itemDefaults: CompletionItemDefaults?,
        parameters: CompletionParameters
    ) {
        // For an incomplete list, any prefix change starts a new request instead of filtering
        // these items locally.
        if (isIncomplete) {
            resultSet.restartCompletionOnAnyPrefixChange()
        }
        try {
            // endBatch sits in finally so the batch is closed even when ensureActive throws on
            // cancellation.
            resultSet.startBatch()
            // Items earlier in the sorted order get a higher priority
            items
                .sortedWith(CompletionItemComparator)
                .forEachIndexed { priority, item ->
                    scope.ensureActive()
                    // The priority is the negated index, so three sorted items get 0, -1 and -2
                    // and keep that order.
                    addLookupItem(project, fileUrl, resultSet, serverConfiguration, item, itemDefaults, -priority, parameters)
                }

        } finally {
            resultSet.endBatch()
        }
    }

    private fun addLookupItem(
        project: com.intellij.openapi.project.Project,
        fileUrl: VirtualFileUrl,
        completionResultSet: CompletionResultSet,
        serverConfiguration: LanguageServerConfiguration<*>,
        item: CompletionItem,
        itemDefaults: CompletionItemDefaults? = null,
        priority: Int,
        parameters: CompletionParameters,
    ) {
        // Builds the base element, then attaches the keys that tie it back to this server, the
        // offset where completion was called and any list-wide item defaults.
        val lookupItem = LanguageServerCompletionSupport
            .createLookupItem(project, fileUrl, serverConfiguration, item)
            .apply {
                putUserData(CodeCompletionHandlerBase.DIRECT_INSERTION, true)
                putUserData(LanguageServerCompletionSupport.IS_LSP_ITEM_KEY, true)
                putUserData(LanguageServerCompletionSupport.SERVER_CONFIGURATION_KEY, serverConfiguration)
                putUserData(LanguageServerCompletionSupport.START_OFFSET_KEY, parameters.offset)
                if (itemDefaults != null) {
                    // The defaults key is set only when the server sent item defaults, so reading
                    // it can yield null.
                    putUserData(LanguageServerCompletionSupport.ITEM_DEFAULTS_KEY, itemDefaults)
                }
                // Customization runs after all keys are set, so it sees the fully tagged element
                // and the raw item.
                serverConfiguration.descriptor.clientCustomization.completionSupport.customize(this, item)
            }

        completionResultSet.addElement(PrioritizedLookupElement.withPriority(lookupItem, priority.toDouble()))
    }
}
