package dev.j_a.ide.lsp.features.documentation

import com.intellij.lang.Language
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationContent
import com.intellij.platform.backend.documentation.DocumentationResult
import dev.j_a.ide.lsp.api.descriptor.customization.ClientMarkupSupport
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import org.eclipse.lsp4j.MarkedString
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Renders legacy hover contents: each string is markdown, each [MarkedString] a code block in its language.
 * Null where there is nothing to show.
 */
internal suspend fun render(
    project: Project,
    markupSupport: ClientMarkupSupport,
    sourceLanguage: Language,
    fileExtension: String?,
    contents: List<Either<String, MarkedString>>,
): DocumentationResult.Documentation? {
    // For ["a", MarkedString("kotlin", "val x")] this gives "a", then a blank line, then a kotlin
    // code block with "val x". The blank lines keep each piece a paragraph of its own.
    val markdown = contents.map { if (it.isLeft) it.left else "```${it.right.language}\n${it.right.value}\n```" }
    return render(project, markupSupport, sourceLanguage, fileExtension, MarkupContent(MarkupKind.MARKDOWN, markdown.joinToString("\n\n")))
}

/** Renders markup hover contents: markdown as HTML, plain text escaped. Null where there is nothing to show. */
internal suspend fun render(
    project: Project,
    markupSupport: ClientMarkupSupport,
    sourceLanguage: Language,
    fileExtension: String?,
    contents: MarkupContent,
): DocumentationResult.Documentation? {
    // Blank or empty contents, including an empty legacy list, show no popup.
    if (contents.value.isNullOrBlank()) return null
    // Every kind other than plaintext, including null, is rendered as markdown.
    val html = when (contents.kind) {
        // It escapes before adding `<br>`, so the inserted tags are not escaped themselves.
        MarkupKind.PLAINTEXT -> MarkupEscaping.escapeForHtml(contents.value).replace("\n", "<br>")
        else -> readAction { markupSupport.markupRenderer.convertMarkdownToHtml(project, sourceLanguage, fileExtension, contents.value) }
    }
    return DocumentationResult.documentation(DocumentationContent.content(html))
}
