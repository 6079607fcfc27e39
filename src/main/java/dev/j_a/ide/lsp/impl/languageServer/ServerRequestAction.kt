package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Adapts the action into a suspend block taking a CoroutineScope; the scope is ignored and the
 * action always runs against the configuration's server.
 */
internal class ServerRequestAction<LanguageServerT : LanguageServer, ReturnT>(
    private val action: suspend (SuspendingIdeLanguageServer<LanguageServerT>) -> ReturnT,
    private val configuration: DefaultLanguageServerConfiguration<LanguageServerT>,
) : suspend (CoroutineScope) -> ReturnT {
    /**
     * configuration.server is read when the action runs, not when this object is built.
     */
    override suspend fun invoke(scope: CoroutineScope): ReturnT = action(configuration.server)
}
