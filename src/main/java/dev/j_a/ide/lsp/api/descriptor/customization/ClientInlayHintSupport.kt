package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.lang.Language

/** Which languages list the inlay hints of a server in the IDE's inlay settings. */
open class ClientInlayHintSupport {
    /** By default every language the IDE knows. */
    open val supportedLanguages: Collection<Language>
        get() = Language.getRegisteredLanguages()
}
