/*
 * Language server status that holds only the server descriptor and no other state.
 */
package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

class TooManyRestartsLanguageServerStatus(override val descriptor: LanguageServerDescriptor<*>) : LanguageServerStatus
