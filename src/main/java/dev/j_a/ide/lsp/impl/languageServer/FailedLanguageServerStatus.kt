package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * Terminal status of a server that could not start or failed while running.
 */
class FailedLanguageServerStatus(
    override val descriptor: LanguageServerDescriptor<*>,
    /**
     * The error which triggered the server failure, may be `null`.
     */
    val error: Throwable?,
    val previousStartAttempts: Int,
) : LanguageServerStatus
