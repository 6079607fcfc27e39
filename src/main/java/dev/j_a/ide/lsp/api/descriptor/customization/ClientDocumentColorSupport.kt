package dev.j_a.ide.lsp.api.descriptor.customization

import org.eclipse.lsp4j.ColorPresentation

/** How the colours of a server are shown as swatches and changed with the colour picker. */
open class ClientDocumentColorSupport {
    /** Whether the colour picker lets the user choose the alpha of a colour. */
    open val showAlpha: Boolean = true

    /** Which of the server's [presentations] (never empty) of a picked colour is written; by default the server's first. Null changes nothing. */
    open fun choosePreferredPresentation(presentations: List<ColorPresentation>): ColorPresentation? = presentations.first()
}
