/*
 * Implements go-to-super for files handled by language servers. isValidFor only checks whether
 * some server configuration supports type hierarchy for the file. getSourceAndTargetElements does
 * the work on the event dispatch thread inside a modal progress. For each supporting configuration
 * it resolves a source element at the caret, asks the server for type hierarchy items and then
 * their supertypes, and turns each result into a fake PSI element. Results from all servers are
 * merged into one GotoData whose source is the first element resolved.
 */
package dev.j_a.ide.lsp.features.goToSuper

import com.intellij.codeInsight.navigation.GotoTargetHandler
import com.intellij.lang.LanguageCodeInsightActionHandler
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams

/**
 * Navigates to supertypes using LSP type hierarchy requests
 *
 */
class GotoSuperHandler : GotoTargetHandler(), LanguageCodeInsightActionHandler {

    override fun getFeatureUsedKey(): String? {
        return null
    }

    override fun isValidFor(editor: Editor?, file: PsiFile?): Boolean {
        val project = editor?.project ?: file?.project ?: return false
        // originalFile maps a copied PSI file back to the file that owns the virtual file; without
        // a virtual file the action is not offered.
        val file = file?.originalFile?.virtualFile ?: return false

        val manager = LanguageServerManager.getInstance(project)
        return manager.serverConfigurations().any {
            it.isSupported(
                file,
                ServerFeatures.TextDocument.typeHierarchyPrepare,
                ClientFeatures.TextDocument.typeHierarchy,
            )
        }
    }

    override fun getNotFoundMessage(project: Project, editor: Editor, file: PsiFile): String =
        LanguageServerMessageBundle.i18n("gotoSuper.noElementFound")

    override fun getSourceAndTargetElements(editor: Editor?, file: PsiFile?): GotoData? {
        // The modal progress below blocks this thread while the server requests run, so the call
        // must start on the event dispatch thread.
        ThreadingAssertions.assertEventDispatchThread()
        editor ?: return null
        file ?: return null

        val project = editor.project ?: file.project
        // The editor's virtual file is preferred over the PSI file's.
        val virtualFile = editor.virtualFile ?: file.virtualFile ?: return null
        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return null

        val manager = LanguageServerManager.getInstance(project)

        val configurations = manager.findServerConfigurations(
            filter = {
                it.isSupported(
                    file.virtualFile,
                    ServerFeatures.TextDocument.typeHierarchyPrepare,
                    ClientFeatures.TextDocument.typeHierarchy,
                )
            })
        // Returning early here means no progress dialog is shown when no server can answer.
        if (configurations.isEmpty()) return null

        // The caret offset is read once, so every configuration resolves its source element at the
        // same position.
        val offset = editor.caretModel.offset

        return runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n("gotoSuper.progressTitle"),
        ) {
            val sourceElements = mutableListOf<PsiElement>()
            val targetElements = mutableListOf<PsiElement>()
            for (configuration in configurations) {
                // A name identifier from the language syntax support is tried first; otherwise the
                // word around the caret becomes a fake element named by its text. If neither is
                // found, this configuration is skipped.
                val sourceElement = readAction {
                    val elementAtPoint =
                        configuration.descriptor.clientCustomization.languageSyntaxSupport.findNameIdentifierElement(
                            contextFile = file,
                            offsetInContext = offset
                        ) ?: configuration.descriptor.clientCustomization.wordSelectionSupport.expandToWord(
                            document = document,
                            offset = offset,
                            contextFile = file
                        )?.let { word ->
                            NamedLanguageServerFakePsiElement(
                                contextFile = file,
                                textRange = word,
                                name = word.subSequence(document.charsSequence).toString(),
                            )
                        }
                    elementAtPoint
                } ?: continue

                // A source element is kept for each server, but only the first one becomes the
                // GotoData source.
                sourceElements.add(sourceElement)

                // The request position comes from the start of the source element, not the caret:
                // with the caret at offset 12 in a word starting at 10, offset 10 is sent.
                val params = readAction {
                    TypeHierarchyPrepareParams(
                        DocumentUri.of(virtualFile).asIdentifier(),
                        configuration.positionEncoding.offsetToPosition(document, sourceElement.textRange.startOffset),
                    )
                }

                // Two round trips are made: prepareTypeHierarchy finds the items at the position,
                // and then the supertypes of each item are requested and flattened. If the first
                // call returns null, items is null, and a null supertypes reply counts as empty.
                val items = configuration.sendRequestAsync { server ->
                    val items = server.textDocumentService.prepareTypeHierarchy(params)
                        ?: return@sendRequestAsync null

                    items.flatMap { item ->
                        server.textDocumentService
                            .typeHierarchySupertypes(
                                TypeHierarchySupertypesParams(item)
                            ).orEmpty()
                    }
                }

                // Each supertype's selectionRange in its document is mapped to an element; items
                // that cannot be mapped are dropped.
                readAction {
                    items?.forEach { item ->
                        NamedLanguageServerFakePsiElement.of(
                            project = project,
                            positionEncoding = configuration.positionEncoding,
                            uri = DocumentUri.of(item.uri),
                            range = item.selectionRange,
                        )?.let { element ->
                            targetElements.add(element)
                        }
                    }
                }
            }

            // Null is returned when no server produced a supertype or no source element was
            // resolved.
            if (targetElements.isEmpty() || sourceElements.isEmpty()) return@runWithModalProgressBlocking null

            // The empty list means no extra actions are offered next to the targets.
            GotoData(
                sourceElements.first(),
                targetElements.toTypedArray(),
                emptyList(),
            )
        }
    }
}
