/*
 * Runs the IDE's optimize-imports step by asking language servers for organize-imports code
 * actions. Both supports and processFile get their servers from LanguageServerImportOptimizerUtil.
 * processFile must run on a background thread with read access. It queries the servers in order
 * and returns a Runnable that later applies one action inside a write action, or an empty Runnable
 * when no server offers one.
 */
package dev.j_a.ide.lsp.features.formatting

import com.intellij.lang.ImportOptimizer
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.codeAction.LanguageServerActionAdapters
import dev.j_a.ide.lsp.features.codeAction.LanguageServerCodeActionCache
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange

import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionTriggerKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

class LanguageServerImportOptimizer : ImportOptimizer {

    override fun supports(file: PsiFile): Boolean {
        return LanguageServerImportOptimizerUtil.findSupportedServerConfigurations(file).isNotEmpty()
    }

    override fun processFile(file: PsiFile): Runnable {
        // The method reads PSI and blocks while waiting for server replies, so it fails at once
        // unless it is called off the UI thread with read access held.
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertReadAccess()

        // The whole file's range is sent, so the server may reorganize imports anywhere in the
        // file.
        val fileRange = file.textRange
        val document = file.fileDocument
        // Without a document URI the file can't be named to a server, and the optimizer does
        // nothing.
        val documentIdentifier = DocumentUri.of(file)?.asIdentifier()
            ?: return EmptyRunnable.getInstance()
        // The server list is worked out again here, apart from supports(), so it can still turn
        // out empty.
        val serverConfigurations = LanguageServerImportOptimizerUtil.findSupportedServerConfigurations(file)
        if (serverConfigurations.isEmpty()) {
            return EmptyRunnable.getInstance()
        }
        return runBlockingCancellable {
            for (serverConfiguration in serverConfigurations) {
                // The conversion is done for each server because each configuration has its own
                // position encoding for line and column values.
                val lspFileRange = textRangeToRange(serverConfiguration.positionEncoding, document, fileRange)
                val importOrganizeParams = CodeActionParams().apply {
                    textDocument = documentIdentifier
                    range = lspFileRange
                    context = CodeActionContext().apply {
                        diagnostics = emptyList()
                        // Restricting the kind keeps the server from returning unrelated quick
                        // fixes for the file.
                        only = listOf(CodeActionKind.SourceOrganizeImports)
                        triggerKind = CodeActionTriggerKind.Automatic
                    }
                }

                // A null result counts as no actions, so the loop moves on to the next server.
                val organizeImportCodeActions =
                    LanguageServerCodeActionCache.loadCodeActions(file.project, serverConfiguration, importOrganizeParams).orEmpty()
                if (organizeImportCodeActions.isEmpty()) {
                    continue
                }
                // code actions are resolved first, commands are used as they are
                val importOptimizationCommand = organizeImportCodeActions.first().let {
                    // A CodeAction (right side) is resolved before use, where the server resolves, because its edit may be
                    // filled in only on resolve; a plain Command (left side) is used as is.
                    if (it.isRight && serverConfiguration.isSupported(file.virtualFile, ServerFeatures.TextDocument.codeActionResolve, ClientFeatures.TextDocument.codeActionResolve)) {
                        // The resolved action is wrapped back into the right side, so both
                        // branches yield the same Either type for the adapter below.
                        Either.forRight(serverConfiguration.sendRequestAsync { server ->
                            server.textDocumentService.resolveCodeAction(it.right) ?: it.right
                        })
                    } else {
                        it
                    }
                }
                // Returning here stops the loop, so only the first server that has actions is
                // used, and only its first action. The edit itself is applied later, when the
                // Runnable runs.
                return@runBlockingCancellable Runnable {
                    LanguageServerActionAdapters.of(serverConfiguration.id, importOptimizationCommand)
                        .applyInsideWriteAction(file.project)
                }
            }
            // No server offered an organize-imports action.
            return@runBlockingCancellable EmptyRunnable.getInstance()
        }
    }
}
