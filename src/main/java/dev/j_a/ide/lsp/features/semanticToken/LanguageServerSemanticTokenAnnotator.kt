/*
 * Adds semantic-token highlighting from language servers to the editor in three phases of an
 * IntelliJ external annotator. collectInformation runs under read access and captures the project,
 * a versioned document identifier and the file. doAnnotate runs without the read lock, checks the
 * document version again and loads tokens through SemanticTokensService. apply runs under read
 * access again, converts each token's line and character into document offsets with that server's
 * position encoding, and adds highlight annotations. The version checks in the last two phases
 * drop results that were computed for text that has since changed.
 */
package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.ui.JBColor
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.awt.Font

class LanguageServerSemanticTokenAnnotator :
    ExternalAnnotator<SemanticTokensInput, SemanticTokensResult>() {

    /**
     * Returning true lets the annotator run while indexes are being built, since the tokens come
     * from the servers and not from indexes.
     */
    override fun isDumbAware(): Boolean = true

    override fun collectInformation(
        file: PsiFile,
        editor: Editor,
        hasErrors: Boolean,
    ): SemanticTokensInput? {
        ThreadingAssertions.assertReadAccess()

        val project = editor.project ?: return null

        // Falls back to the editor's virtual file when the PSI file has none.
        val virtualFile = file.virtualFile ?: editor.virtualFile ?: return null

        val documentIdentifier = DocumentUri.versioned(virtualFile) ?: return null

        return SemanticTokensInput(project, documentIdentifier, file)
    }

    override fun doAnnotate(info: SemanticTokensInput?): SemanticTokensResult? {
        // This phase must run off the read lock, so the document is fetched inside its own
        // readAction below.
        ThreadingAssertions.assertNoReadAccess()

        info ?: return null

        val project = info.project
        if (project.isDisposed) return null

        val file = info.file

        val virtualFile = file.virtualFile ?: return null

        return runBlockingCancellable {
            val document = readAction { PsiDocumentManager.getInstance(info.project).getDocument(file) }

            val fileVersion = document?.let { DocumentUri.lspVersionOf(it) }

            // A version other than the one captured in collectInformation means the text changed
            // in between, and returning null discards this pass.
            if (document == null || (fileVersion != info.documentIdentifier.version)) {
                return@runBlockingCancellable null
            }

            SemanticTokensService.getInstance(project).loadSemanticTokens(virtualFile, document)
        }
    }

    override fun apply(file: PsiFile, result: SemanticTokensResult?, holder: AnnotationHolder) {
        ThreadingAssertions.assertReadAccess()

        result ?: return

        val virtualFile = file.virtualFile ?: return
        val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return

        // The document can change between doAnnotate and apply, and offsets from older tokens
        // would then fall on the wrong text.
        if (DocumentUri.versioned(virtualFile, document).version != result.documentVersion) {
            return
        }

        for ((serverId, semanticTokens) in result.semanticTokens) {
            // Tokens from a server whose configuration cannot be found are skipped.
            val serverConfiguration = LanguageServerManager.getInstance(file.project)
                .findServerConfiguration(serverId)
                ?: continue

            for (token in semanticTokens) {
                val startOffset = serverConfiguration.positionEncoding
                    .positionToOffset(document, token.line, token.char)
                // The token length counts units of the same encoding, so the end is converted
                // from the position that far along the line.
                val endOffset = serverConfiguration.positionEncoding
                    .positionToOffset(document, token.line, token.char + token.length)

                createSemanticTokenHighlight(holder, startOffset, endOffset, token)

                if (result.showDebugInformation) {
                    createDebugSemanticTokenHighlight(holder, startOffset, endOffset, token)
                }
            }
        }
    }

    private fun createSemanticTokenHighlight(
        holder: AnnotationHolder,
        startOffset: Int,
        endOffset: Int,
        token: SemanticTokenMarkup
    ) {
        // A silent annotation only colours the range, without a message.
        holder
            .newSilentAnnotation(HighlightSeverity.INFORMATION)
            .range(TextRange(startOffset, endOffset))
            .textAttributes(token.textAttributes)
            .create()
    }

    private fun createDebugSemanticTokenHighlight(
        holder: AnnotationHolder,
        startOffset: Int,
        endOffset: Int,
        token: SemanticTokenMarkup
    ) {
        // The debug annotation uses the token's toString as its message and forces an orange bold
        // dotted underline.
        holder
            .newAnnotation(HighlightSeverity.INFORMATION, token.toString())
            .range(TextRange(startOffset, endOffset))
            .enforcedTextAttributes(
                TextAttributes(null, null, JBColor.ORANGE, EffectType.BOLD_DOTTED_LINE, Font.PLAIN)
            )
            .create()
    }
}
