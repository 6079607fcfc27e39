package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionIntention
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DiagnosticTag

/** How the diagnostics of a server become annotations of the editor. */
open class ClientDiagnosticsSupport {
    /** Errors and warnings as such, information as a weak warning, hints as information; no severity is an error. */
    open fun toHighlightSeverity(severity: DiagnosticSeverity?): HighlightSeverity = when (severity) {
        // Each LSP severity maps one step down, except that errors and warnings keep their level.
        DiagnosticSeverity.Warning -> HighlightSeverity.WARNING
        DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
        DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
        else -> HighlightSeverity.ERROR
    }

    /**
     * This is the plain annotation message; the tooltip is built separately by createHtmlTooltip.
     */
    open fun createMessage(diagnostic: Diagnostic): String = diagnostic.message

    /** The message, then the source and code of the diagnostic where the server gives them. */
    open fun createHtmlTooltip(diagnostic: Diagnostic): String {
        // A code is either a string (left) or a number (right). A number is written as its decimal
        // text, so 2304 becomes `2304`.
        val code = diagnostic.code?.let { if (it.isLeft) it.left else it.right.toString() }
        // Source and code are joined by a space where present: source `tsc` with code 2304 gives
        // `tsc 2304`. With neither present, the result is empty.
        val origin = listOfNotNull(diagnostic.source, code).joinToString(" ")
        // When neither a source nor a code is given, no second line is added.
        val text = if (origin.isEmpty()) diagnostic.message else "${diagnostic.message}\n$origin"
        // The text is escaped before newlines become `<br/>`, so markup inside the message shows
        // as literal text.
        return "<html>${MarkupEscaping.escapeForHtml(text).replace("\n", "<br/>")}</html>"
    }

    /** The range of the annotation: [range], or the word there where the server gives an empty range. */
    open fun diagnosticTextRange(
        file: PsiFile,
        document: Document,
        wordSelection: ClientWordSelectionSupport,
        diagnostic: Diagnostic,
        range: TextRange,
    ): TextRange = if (range.isEmpty) wordSelection.expandToWord(document, range.startOffset, file) ?: range else range

    /** Unnecessary code is shown as unused, deprecated code as deprecated; null leaves the severity's look. */
    open fun toHighlightType(diagnostic: Diagnostic): ProblemHighlightType? {
        // A server may omit the tags, which leaves them null; that is treated as no tags.
        val tags = diagnostic.tags.orEmpty()
        return when {
            // Unnecessary is checked first, so it wins when a diagnostic carries both tags.
            DiagnosticTag.Unnecessary in tags -> ProblemHighlightType.LIKE_UNUSED_SYMBOL
            DiagnosticTag.Deprecated in tags -> ProblemHighlightType.LIKE_DEPRECATED
            else -> null
        }
    }

    /** Offers each of [codeActions] as a quick fix of the annotation. */
    open fun registerQuickFixes(
        builder: AnnotationBuilder,
        diagnostic: Diagnostic,
        codeActions: List<LanguageServerActionAdapter>,
    ): AnnotationBuilder = codeActions.fold(builder) { annotation, action -> annotation.withFix(LanguageServerActionIntention(action)) }

    /** Last changes to the annotation before it is created. */
    open fun postProcessAnnotation(builder: AnnotationBuilder, diagnostic: Diagnostic): AnnotationBuilder = builder
}
