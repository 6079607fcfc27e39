/*
 * Highlights the occurrences of the symbol under the caret by asking language servers for document
 * highlights, not by resolving PSI references. The whole file is the only target, and it is passed
 * on unchanged. computeUsages picks the server configurations that can answer and runs a suspend
 * routine on a background thread. That routine queries each configuration through the cache and
 * sorts the returned ranges into the base class's write and read usage lists.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.DocumentHighlightKind

@Suppress("UnstableApiUsage")
class LanguageServerHighlightUsagesHandler(
    val editor: Editor,
    val file: PsiFile,
) : HighlightUsagesHandlerBase<PsiElement>(editor, file), DumbAware {
    /**
     * The editor's file comes first, then the PSI file's; it is null when neither has one.
     */
    private val virtualFile: VirtualFile?
        get() = editor.virtualFile ?: file.virtualFile

    /**
     * The target is the file itself, not a symbol, because the server finds the symbol from the
     * caret offset. With no virtual file the list is empty and nothing is highlighted.
     */
    override fun getTargets(): List<PsiElement> =
        if (virtualFile == null) {
            emptyList()
        } else {
            listOf(file)
        }

    /**
     * No chooser is shown: every target, which is at most the one file, is selected as it is.
     */
    override fun selectTargets(
        targets: List<PsiElement>,
        selectionConsumer: Consumer<in List<PsiElement>>,
    ) {
        selectionConsumer.consume(targets)
    }

    /**
     * Returns without adding usages when there is no virtual file or no configuration qualifies.
     */
    override fun computeUsages(targets: List<PsiElement>) {
        val vf = virtualFile ?: return
        val documentUri = DocumentUri.of(vf)
        val project = editor.project ?: file.project
        val configurations =
            LanguageServerManager
                .getInstance(project)
                .findServerConfigurations {
                    // A server qualifies only if it syncs this document's text and both the server
                    // and the client support documentHighlight.
                    TextSync.isManaged(it, documentUri) &&
                        it.isSupported(
                            vf,
                            ServerFeatures.TextDocument.documentHighlight,
                            ClientFeatures.TextDocument.documentHighlight,
                        )
                }
        if (configurations.isEmpty()) {
            return
        }
        // On the dispatch thread the work runs under modal progress. Elsewhere the current thread
        // blocks cancellably. Both branches read the caret offset in a read action first.
        if (ApplicationManager.getApplication().isDispatchThread) {
            runWithModalProgressBlocking(
                project,
                LanguageServerMessageBundle
                    .i18n("documentHighlight.modalHighlightingTask.title"),
            ) {
                val document = editor.document
                val editorOffset = readAction { editor.caretModel.offset }
                highlightUsages(this, project, vf, document, editorOffset, configurations)
            }
        } else {
            runBlockingCancellable {
                val document = editor.document
                val editorOffset = readAction { editor.caretModel.offset }
                highlightUsages(this, project, vf, document, editorOffset, configurations)
            }
        }
    }

    /**
     * For each configuration, this expands the caret to a word, builds a cache key from it,
     * fetches highlights and converts each LSP range into document offsets using that
     * configuration's encoding.
     */
    private suspend fun highlightUsages(
        coroutineScope: CoroutineScope,
        project: Project,
        virtualFile: VirtualFile,
        document: Document,
        editorOffset: Int,
        configurations: Collection<LanguageServerConfiguration<*>>,
    ) {
        ThreadingAssertions.assertBackgroundThread()
        coroutineScope.ensureActive()
        // The read-access check avoids wrapping the call in a second readAction when read access
        // is already held. The same pattern is used below.
        val documentUri =
            if (ApplicationManager.getApplication().isReadAccessAllowed) {
                DocumentUri.of(virtualFile)
            } else {
                readAction { DocumentUri.of(virtualFile) }
            }

        for (configuration in configurations) {
            var range =
                if (ApplicationManager.getApplication().isReadAccessAllowed) {
                    configuration.descriptor.clientCustomization
                        .wordSelectionSupport
                        .expandToWord(document, editorOffset, file)
                } else {
                    readAction {
                        configuration.descriptor.clientCustomization
                            .wordSelectionSupport
                            .expandToWord(document, editorOffset, file)
                    }
                }
            // When no word surrounds the caret, an empty range at the caret keys the cache
            // instead; offset 42 becomes 42..42.
            range = range ?: TextRange(editorOffset, editorOffset)
            // The key holds the word range, not the caret offset. So an identifier spanning 8..14
            // gives the same key at carets 10 and 12, and they share one cached result.
            val key =
                LanguageServerCacheManager.key(
                    "documentHighlight",
                    documentUri,
                    range,
                )
            // A null result skips only this configuration; the later ones are still queried.
            val documentHighlights =
                LanguageServerCacheManager
                    .cached(
                        project,
                        configuration,
                        key,
                        DocumentHighlightRequest(
                            configuration,
                            document,
                            editorOffset,
                            documentUri,
                        ),
                    )
                    ?: continue
            for (documentHighlight in documentHighlights) {
                // Checked on each highlight, so a cancellation stops the conversion part-way
                // through.
                coroutineScope.ensureActive()
                val textRange =
                    if (ApplicationManager.getApplication().isReadAccessAllowed) {
                        rangeToTextRange(
                            configuration.positionEncoding,
                            editor.document,
                            documentHighlight.range,
                        )
                    } else {
                        readAction {
                            rangeToTextRange(
                                configuration.positionEncoding,
                                editor.document,
                                documentHighlight.range,
                            )
                        }
                    }
                // Only the Write kind goes to write usages. Read, Text and a null kind all go to
                // read usages.
                when (documentHighlight.kind) {
                    DocumentHighlightKind.Write -> myWriteUsages.add(textRange)
                    else -> myReadUsages.add(textRange)
                }
            }
        }
    }
}
