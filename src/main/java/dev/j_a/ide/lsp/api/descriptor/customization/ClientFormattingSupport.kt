package dev.j_a.ide.lsp.api.descriptor.customization

import org.eclipse.lsp4j.FormattingOptions

/** How the IDE asks a server to format a file or a range. */
open class ClientFormattingSupport {
    /** Adjusts [options], filled from the code style and editor settings, before they are sent; by default they are kept. */
    open fun customize(options: FormattingOptions) {}
}
