/*
 * Collects code lenses for a whole file from each language server configuration that supports code
 * lenses on both the server and client side, and passes them to that configuration's code lens
 * support to render as inlay hints. collect runs under read access and blocks cancellably while it
 * requests lenses, resolves any that lack a command, and maps LSP ranges to document offsets. It
 * wraps each lens with an action that runs its command on the same server. A failure from one
 * server is logged and skipped, so the remaining servers still contribute.
 */
package dev.j_a.ide.lsp.features.codeLenses

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCodeLensSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ExecuteCommandParams

class CodeLensHintsCollector(editor: Editor) : FactoryInlayHintsCollector(editor) {
    override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
        // Only the file element does any work; returning true lets the platform keep visiting
        // child elements, which are all ignored.
        if (element !is PsiFile) return true

        ThreadingAssertions.assertReadAccess()

        // Server requests are suspend calls, and running them here stops them when the collector's
        // pass is cancelled.
        runBlockingCancellable {
            val file = element.virtualFile ?: return@runBlockingCancellable false
            val configurations = LanguageServerManager.getInstance(element.project)
                .findServerConfigurations {
                    it.isSupported(
                        file,
                        ServerFeatures.TextDocument.codeLens,
                        ClientFeatures.TextDocument.codeLens
                    )
                }

            val params = CodeLensParams(DocumentUri.of(file).asIdentifier())

            for (configuration in configurations) {
                // Checks for cancellation between servers, so a cancelled pass does not start
                // another request.
                ensureActive()
                val support = configuration.descriptor.clientCustomization.codeLensSupport

                try {
                    val codeLenses = configuration.sendRequestAsync {
                        it.textDocumentService.codeLens(params)
                    } ?: continue

                    val codeLensItems = codeLenses
                        .mapNotNull {
                            resolve(configuration, it)
                        }
                        .map {
                            val range = configuration.positionEncoding.rangeToTextRange(editor.document, it.range)
                            val position = editor.offsetToLogicalPosition(range.startOffset)

                            ClientCodeLensSupport.CodeLensItem(it, range, position) {
                                LanguageServerCommand.executeCommand(
                                    configuration,
                                    ExecuteCommandParams(it.command.command, it.command.arguments)
                                )
                            }
                        }
                    support.addCodeLensInlays(sink, factory, configuration, codeLensItems)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    configuration.logger.debug("Failed to process code lenses for $configuration", e)
                }
            }
        }

        // Returning false ends the traversal, because the whole file was handled in one call.
        return false
    }

    // Asks the server to resolve a lens without a command; returns null if it is still unresolved afterwards
    private suspend fun resolve(
        configuration: LanguageServerConfiguration<*>,
        codeLens: CodeLens
    ): CodeLens? {
        if (isResolved(codeLens)) return codeLens

        val resolvedCodeLens = configuration.sendRequestAsync {
            it.textDocumentService.resolveCodeLens(codeLens)
        }

        return if (resolvedCodeLens != null && isResolved(resolvedCodeLens)) resolvedCodeLens else null
    }

    /**
     * A lens counts as resolved only once its command has a non-null command id.
     */
    private fun isResolved(codeLens: CodeLens) = codeLens.command?.command != null
}
