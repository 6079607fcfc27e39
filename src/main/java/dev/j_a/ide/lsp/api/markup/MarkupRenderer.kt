package dev.j_a.ide.lsp.api.markup

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/** Renders the markdown of a server's documentation as the HTML the IDE shows. */
open class MarkupRenderer {
    /**
     * The HTML of [markdown], shown for a file of [language] with [fileExtension] (null where there is no file);
     * fenced code blocks keep their language.
     */
    open fun convertMarkdownToHtml(project: Project, language: Language?, fileExtension: String?, markdown: String): String =
        renderer.render(parser.parse(markdown)).trim()

    /**
     * Built once and shared by every call and subclass; the HTML is trimmed because the renderer
     * ends each block with a newline.
     */
    private companion object {
        val parser: Parser = Parser.builder().build()
        val renderer: HtmlRenderer = HtmlRenderer.builder().build()
    }
}
