/*
 * Connects language-server formatting to the IDE's asynchronous formatting service. On the event
 * dispatch thread, createFormattingTask declines any request it cannot serve and picks the first
 * server configuration that manages the file and supports the needed formatting feature. The
 * returned LanguageServerFormattingTask later runs on a background thread. It reads code style and
 * editor settings under a read action, builds LSP FormattingOptions and launches runFormattingTask
 * in the server's coroutine scope. The isRangeFormatting flag chosen by a subclass selects range
 * or whole-document formatting at every step. Cancellation is shared through isCancelled and
 * taskScope, and runFormattingTask fills in taskScope once it starts.
 */
package dev.j_a.ide.lsp.features.formatting

import com.intellij.formatting.service.AsyncDocumentFormattingService
import com.intellij.formatting.service.AsyncFormattingRequest
import com.intellij.formatting.service.FormattingService
import com.intellij.lang.ImportOptimizer
import com.intellij.lang.LanguageImportStatements
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * True when there are no ranges, or exactly one range covering the whole text. For a 120-character
 * document only 0..120 qualifies, while 0..119 or two ranges do not.
 */
@Suppress("UnstableApiUsage")
internal fun AsyncFormattingRequest.isWholeDocumentFormatting(document: Document) =
    (formattingRanges.isEmpty() || formattingRanges.singleOrNull()?.let { range ->
        range.startOffset == 0 && range.length == document.textLength
    } == true)

/**
 * Each pair is a range in the original text and its replacement text, and an empty list returns
 * the text unchanged.
 */
internal fun CharSequence.applyTextEdits(edits: List<Pair<TextRange, String>>): String = if (edits.isEmpty()) {
    toString()
} else {
    // Example: for "abcdef" with edits 1..2 -> "X" and 4..6 -> "", sorting applies 4..6 first,
    // giving "abcd", and then 1..2, giving "aXcd".
    val text = StringBuilder(this)
    // apply from the end so that the offsets of the remaining edits stay valid
    edits.sortedByDescending { (range, _) -> range.startOffset }
        .forEach { (range, newText) -> text.replace(range.startOffset, range.endOffset, newText) }
    text.toString()
}

/**
 * A subclass picks the mode once. With true it sends range requests and advertises fragment and ad
 * hoc formatting, and with false it only serves whole-document requests.
 */
abstract class AbstractLanguageServerFormattingService(
    private val isRangeFormatting: Boolean,
) : AsyncDocumentFormattingService() {
    override fun getName(): String = LanguageServerMessageBundle.i18n("formatter.name")

    /**
     * Both modes advertise OPTIMIZE_IMPORTS, and the import optimizers come from the language's
     * registered ones (see getImportOptimizers).
     */
    override fun getFeatures(): Set<FormattingService.Feature> {
        if (isRangeFormatting) {
            return setOf(
                FormattingService.Feature.FORMAT_FRAGMENTS,
                FormattingService.Feature.AD_HOC_FORMATTING,
                FormattingService.Feature.OPTIMIZE_IMPORTS,
            )
        } else {
            return setOf(FormattingService.Feature.OPTIMIZE_IMPORTS)
        }
    }

    override fun getNotificationGroupId(): String = UniquePluginId.create("dev.j_a.lsp.formatter.notification")

    /**
     * Requires at least one configuration that both synchronizes the file and supports this mode's
     * formatting feature. A PSI file without a virtual file is never formattable.
     */
    override fun canFormat(file: PsiFile): Boolean = findSupportedServerConfigurations(file).isNotEmpty()

    override fun getImportOptimizers(file: PsiFile): Set<ImportOptimizer> = LanguageImportStatements.INSTANCE.forFile(file)

    /**
     * Returning null declines the request, which leaves it to other formatting services.
     */
    override fun createFormattingTask(formattingRequest: AsyncFormattingRequest): AsyncDocumentFormattingService.FormattingTask? {
        ThreadingAssertions.assertEventDispatchThread()

        // Server edits are not limited to whitespace, so whitespace-only requests are declined.
        if (formattingRequest.canChangeWhitespaceOnly()) {
            return null
        }

        if (formattingRequest.formattingRanges.size > 1) {
            // We do not support mass range formatting.
            return null
        }

        val project = formattingRequest.context.project
        val virtualFile = formattingRequest.context.virtualFile
        if (project.isDisposed || virtualFile == null || !virtualFile.isValid) {
            return null
        }

        val document = formattingRequest.context.containingFile.viewProvider.document ?: return null
        if (PsiDocumentManager.getInstance(formattingRequest.context.project).isUncommited(document)) {
            return null
        }

        // In whole-document mode, formatting a selection or any other partial range is declined.
        if (!isRangeFormatting && !formattingRequest.isWholeDocumentFormatting(document)) {
            return null
        }

        // A null range tells the task to send a whole-document formatting request instead of a
        // range request.
        val range =
            if (isRangeFormatting) {
                findRangeFormattingRange(formattingRequest, document)
            } else {
                null
            }

        // If several servers qualify, only the first one returned is used.
        val configuration =
            LanguageServerManager
                .getInstance(project)
                .findServerConfigurations { isFormattingSupported(it, virtualFile) }
                .firstOrNull() ?: return null

        return LanguageServerFormattingTask(
            formattingRequest,
            configuration.id,
            range,
        )
    }

    /**
     * With no ranges given, the whole text 0..textLength is used, so range mode still sends a
     * range request that covers everything.
     */
    private fun findRangeFormattingRange(
        formattingRequest: AsyncFormattingRequest,
        document: Document,
    ): TextRange = formattingRequest.formattingRanges.firstOrNull() ?: TextRange(0, document.textLength)

    private fun findSupportedServerConfigurations(file: PsiFile): Collection<LanguageServerConfiguration<*>> {
        val virtualFile = file.virtualFile ?: return emptyList()
        return LanguageServerManager.getInstance(file.project).findServerConfigurations { isFormattingSupported(it, virtualFile) }
    }

    private fun isFormattingSupported(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
    ): Boolean {
        // The request carries only a document identifier, so the server must already hold the
        // file's text through text synchronization.
        if (!TextSync.isManaged(configuration, DocumentUri.of(file))) {
            return false
        }

        return if (isRangeFormatting) {
            configuration.isSupported(file, ServerFeatures.TextDocument.rangeFormatting, ClientFeatures.TextDocument.rangeFormatting)
        } else {
            configuration.isSupported(file, ServerFeatures.TextDocument.formatting, ClientFeatures.TextDocument.formatting)
        }
    }

    /**
     * Holds the IDE request, the configuration id, which run() resolves again so that a removed
     * configuration ends the task quietly, and the range in document offsets, or null for the
     * whole document.
     */
    internal data class LanguageServerFormattingTask(
        val request: AsyncFormattingRequest,
        val configurationId: LanguageServerConfigurationId,
        val rangeFormattingRange: TextRange?,
    ) : AsyncDocumentFormattingService.FormattingTask {
        /**
         * Set by cancel() and checked before any error or result is reported. taskScope is filled
         * by runFormattingTask, so a cancel that arrives earlier is stopped only by this flag.
         */
        val isCancelled: AtomicBoolean = AtomicBoolean(false)
        val taskScope: AtomicReference<CoroutineScope> = AtomicReference()

        /**
         * A snapshot of the settings, taken in a single read action so the server request needs no
         * further read access for them.
         */
        internal data class TaskInput(
            val documentIdentifier: TextDocumentIdentifier,
            val useTabCharacters: Boolean,
            val tabSize: Int,
            val trimTrailingWhitespace: Boolean,
            val trimTrailingBlankLines: Boolean,
            val ensureNewLineAtEOF: Boolean,
        )

        /**
         * Returns right after launching the coroutine, and the result arrives later through
         * onTextReady or onError. The early returns report nothing to the request.
         */
        override fun run() {
            ThreadingAssertions.assertBackgroundThread()
            ThreadingAssertions.assertNoReadAccess()

            val project = request.context.project
            if (project.isDisposed) {
                return
            }

            val configuration =
                LanguageServerManager
                    .getInstance(project)
                    .findServerConfiguration(configurationId) ?: return
            val virtualFile = request.context.virtualFile ?: return
            if (!virtualFile.isValid) {
                return
            }
            val psiFile = request.context.containingFile
            val fileType = psiFile.fileType
            // Runs in the server's scope, so the work also ends when that scope is cancelled.
            configuration.server.serverScope.launch {
                val input = readAction {
                    // trimTrailingWhitespace is true only when stripping applies to the whole
                    // file. Stripping only modified lines, for example, gives false.
                    TaskInput(
                        documentIdentifier = DocumentUri.of(virtualFile).asIdentifier(),
                        useTabCharacters = request.context.codeStyleSettings.useTabCharacter(fileType),
                        tabSize = request.context.codeStyleSettings.getTabSize(fileType),
                        trimTrailingWhitespace = EditorSettingsExternalizable.getInstance().stripTrailingSpaces == EditorSettingsExternalizable.STRIP_TRAILING_SPACES_WHOLE,
                        trimTrailingBlankLines = EditorSettingsExternalizable.getInstance().isRemoveTrailingBlankLines,
                        ensureNewLineAtEOF = EditorSettingsExternalizable.getInstance().isEnsureNewLineAtEOF,
                    )
                }

                val range =
                    if (rangeFormattingRange == null) {
                        null
                    } else {
                        // The document-offset range is converted into the server's position
                        // encoding against the current document.
                        readAction {
                            val document = requireNotNull(PsiDocumentManager.getInstance(project).getDocument(request.context.containingFile))
                            textRangeToRange(configuration.positionEncoding, document, rangeFormattingRange)
                        }
                    }

                val options =
                    FormattingOptions().apply {
                        tabSize = input.tabSize
                        isInsertSpaces = !input.useTabCharacters
                        isTrimTrailingWhitespace = input.trimTrailingWhitespace
                        isTrimFinalNewlines = input.trimTrailingBlankLines
                        isInsertFinalNewline = input.ensureNewLineAtEOF
                    }

                // The server descriptor's client customization can adjust the options before they
                // are sent.
                configuration.descriptor.clientCustomization.formattingSupport.customize(options)

                // The child scope is the one runFormattingTask stores in taskScope, so cancel()
                // stops only this formatting work and not the whole server scope.
                coroutineScope {
                    runFormattingTask(
                        task = this@LanguageServerFormattingTask,
                        configuration = configuration,
                        formattingLspRange = range,
                        taskInput = input,
                        formattingOptions = options,
                        project = project,
                    )
                }
            }
        }

        /**
         * Always reports success. The running coroutine, if any, is cancelled and the flag blocks
         * any late result.
         */
        override fun cancel(): Boolean {
            isCancelled.set(true)
            taskScope.get()?.cancel()
            return true
        }
    }
}
