/*
 * The state of a registered language server, keeping the count of earlier start attempts.
 */
package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

class RegisteredLanguageServerStatus(
    override val descriptor: LanguageServerDescriptor<*>,
    val previousStartAttempts: Int,
) : LanguageServerStatus
