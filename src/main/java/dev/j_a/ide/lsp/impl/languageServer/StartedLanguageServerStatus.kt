/*
 * The state of a running language server. It holds the server's configuration, its launcher, the
 * coroutine scope for its work, and the number of earlier start attempts.
 */
package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.services.LanguageServer

/**
 * The type parameter ties the descriptor, configuration and launcher to the same LanguageServer
 * interface.
 */
class StartedLanguageServerStatus<T : LanguageServer>(
    override val descriptor: LanguageServerDescriptor<T>,
    val serverConfiguration: LanguageServerConfiguration<T>,
    val serverLauncher: ShutdownAwareLauncher<T>,
    val serverScope: CoroutineScope,
    /**
     * The number of previous start attempts of this language server.
     */
    val previousStartAttempts: Int,
) : LanguageServerStatus
