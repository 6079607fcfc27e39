/*
 * The state of a language server being stopped, keeping the server, its launcher and its coroutine
 * scope; unlike the other states shown, it records no start attempt count.
 */
package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.services.LanguageServer

class StoppingLanguageServerStatus<T : LanguageServer>(
    override val descriptor: LanguageServerDescriptor<T>,
    val server: SuspendingLanguageServer<T>,
    val serverLauncher: ShutdownAwareLauncher<T>,
    val serverScope: CoroutineScope,
) : LanguageServerStatus
