package dev.j_a.ide.lsp.api.descriptor.customization

/** How the document links of a server are shown in the editor. */
open class ClientDocumentLinkSupport {
    /** Whether a link shows the tooltip the server gave it. */
    open fun showTooltips(): Boolean = true
}
