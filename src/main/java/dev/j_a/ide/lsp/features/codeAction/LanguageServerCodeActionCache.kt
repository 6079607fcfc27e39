/*
 * Gathers code actions for a caret offset from each language server configuration that supports
 * them for a file, and wraps each reply item as an action adapter. The outer loader resolves the
 * document URI and document once. Then, for each server, it asks that server's client
 * customization for a request range, converts the range into the server's position encoding and
 * calls the inner loader. The inner loader goes through LanguageServerCacheManager.cached. It logs
 * failures other than cancellation and returns null, which the outer loader skips.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionTriggerKind
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

object LanguageServerCodeActionCache {
    suspend fun loadCodeActions(
        project: Project,
        file: PsiFile,
        offset: Int,
        /**
         * If not null, only code actions from listed code action kinds will be returned.
         */
        codeActionKinds: List<String>? = null
    ): List<LanguageServerActionAdapter> {
        // A server is queried only if its configuration reports both server and client support for
        // code actions on this file's virtual file.
        val langservers = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(
                file.virtualFile,
                ServerFeatures.TextDocument.codeAction,
                ClientFeatures.TextDocument.codeAction
            )
        }
        if (langservers.isEmpty()) return emptyList()
        // Without a document URI or a document no request can be built, so an empty list is
        // returned before any server is contacted.
        val uri = readAction { DocumentUri.of(file)?.asIdentifier() } ?: return emptyList()
        val document = readAction { PsiDocumentManager.getInstance(project).getDocument(file) } ?: return emptyList()

        return buildList {
            for (configuration in langservers) {
                // The range is computed per server because each customization may choose its own
                // range around the offset, and each server may use a different position encoding.
                val offsetRange = readAction {
                    val range = configuration.descriptor.clientCustomization.codeActionSupport.codeActionRequestRange(
                        document,
                        offset,
                        file
                    )
                    textRangeToRange(configuration.positionEncoding, document, range)
                }

                val context = CodeActionContext()
                // LSP requires a diagnostics array, so a null list is replaced by an empty one; no
                // diagnostics are attached here.
                context.diagnostics = context.diagnostics ?: emptyList()
                context.triggerKind = CodeActionTriggerKind.Invoked
                // A null codeActionKinds leaves the request unrestricted by kind.
                context.only = codeActionKinds

                with(
                    loadCodeActions(
                        project,
                        configuration,
                        CodeActionParams(
                            uri,
                            offsetRange,
                            context
                        )
                    )
                ) {
                    // A null reply adds nothing for this server, and the loop moves on to the next
                    // one.
                    this ?: return@with
                    this.forEach {
                        // Each Command or CodeAction is wrapped with the configuration id, so the
                        // server can be looked up again when the action runs.
                        add(LanguageServerActionAdapters.of(configuration.id, it))
                    }
                }
            }
        }
    }

    suspend fun loadCodeActions(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        params: CodeActionParams
    ): List<Either<Command, CodeAction>>? {
        // Stops early if the caller's coroutine was already cancelled.
        currentCoroutineContext().ensureActive()
        return LanguageServerCacheManager.cached(
                project,
                configuration,
                LanguageServerCacheManager.key("codeAction", DocumentUri.of(params.textDocument.uri), params)
        ) {
            try {
                configuration.sendRequestAsync { it.textDocumentService.codeAction(params) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures are logged and turned into null, which the caller treats as no
                // actions.
                configuration.logger.error(e)
                null
            }
        }
    }
}
