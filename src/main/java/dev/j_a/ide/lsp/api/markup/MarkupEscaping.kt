package dev.j_a.ide.lsp.api.markup

import com.google.common.html.HtmlEscapers

/** Escapes a server's plain text for the HTML the IDE shows. */
object MarkupEscaping {
    /**
     * Escapes &, <, >, " and ', so server text shows literally.
     */
    fun escapeForHtml(text: String): String = HtmlEscapers.htmlEscaper().escape(text)
}
