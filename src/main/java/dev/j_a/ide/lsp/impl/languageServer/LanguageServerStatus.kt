/*
 * The common shape of a language server's lifecycle states; every state carries a descriptor, and
 * the support and its id are derived from it.
 */
package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

sealed interface LanguageServerStatus {
    val descriptor: LanguageServerDescriptor<*>
    val serverSupport: LanguageServerSupport
        get() = descriptor.serverSupport
    val serverSupportId
        get() = descriptor.serverSupport.id
}
