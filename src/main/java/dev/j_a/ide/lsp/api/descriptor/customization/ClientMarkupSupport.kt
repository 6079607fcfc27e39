package dev.j_a.ide.lsp.api.descriptor.customization

import dev.j_a.ide.lsp.api.markup.MarkupRenderer

/** How the markup of a server (hover, completion documentation, inlay hint tooltips) is rendered. */
open class ClientMarkupSupport {
    /**
     * Created once per ClientMarkupSupport. Override this property to render markup another way.
     */
    open val markupRenderer: MarkupRenderer = MarkupRenderer()
}
