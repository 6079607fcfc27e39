/*
 * Wraps a language server completion item as an IDE documentation target, so the item can be
 * presented by its label and icon and its documentation can be shown. Documentation is computed
 * asynchronously. The item's own documentation is used when it is present. Otherwise the server is
 * asked to resolve the item, but only when both server and client support that. The text is then
 * rendered: plain text is used as it is, and markdown is converted to HTML by the configured
 * renderer, using the file's language and extension.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.lang.Language
import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.platform.backend.documentation.DocumentationContent
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

import javax.swing.Icon

import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal data class LanguageServerDocumentationSymbol(
    private val project: Project,
    private val virtualFileUrl: VirtualFileUrl,
    private val configuration: LanguageServerConfiguration<*>,
    internal val item: CompletionItem,
    val icon: Icon?,
    ) : Symbol, DocumentationTarget {

    /**
     * The hard pointer holds this exact instance, so dereferencing returns the same item and icon
     * rather than looking anything up again.
     */
    override fun createPointer(): Pointer<LanguageServerDocumentationSymbol> = Pointer.hardPointer(this)

    override fun computePresentation(): TargetPresentation {
        return TargetPresentation.builder(item.label)
            .icon(icon)
            .presentation()
    }

    override fun computeDocumentation(): DocumentationResult? {
        return DocumentationResult.asyncDocumentation {
            // The file lookup and its PSI language are both read in read actions. If the URL no
            // longer resolves to a file and the item carries no documentation, no result is
            // produced.
            val virtualFile = readAction { virtualFileUrl.virtualFile }
            val fileLanguage = readAction {
                virtualFile?.findPsiFile(project)?.language
            }

            var documentation = item.documentation
            if (item.documentation == null) {
                if (virtualFile == null) return@asyncDocumentation null
                // If either capability is missing, documentation stays null and the final result
                // is null.
                if (configuration.isSupported(
                        virtualFile,
                        ServerFeatures.TextDocument.completionResolveItem,
                        ClientFeatures.TextDocument.completionResolveDocumentation
                    )
                ) {
                    // A resolve reply without documentation ends the whole computation with null.
                    documentation =
                        configuration.sendRequestAsync {
                            configuration.server.textDocumentService.resolveCompletionItem(item).documentation
                        } ?: return@asyncDocumentation null
                }
            }

            // A markup kind other than plaintext or markdown renders to null, which yields no
            // result.
            documentation?.let {
                val docs = getRenderedDocumentation(it, fileLanguage)
                if (docs != null)
                    DocumentationResult.documentation(docs)
                else
                    null
            }
        }
    }

    /*
        Plain text and plaintext markup are shown as they are, markdown is rendered to HTML.
     */
    private suspend fun getRenderedDocumentation(
        documentation: Either<String, MarkupContent>,
        fileLanguage: Language?
    ): DocumentationContent? {
        // A left string always counts as plain text, but MarkupContent counts only when its kind
        // is exactly "plaintext".
        val plainText = documentation.left ?: documentation.right?.takeIf { it.kind == "plaintext" }?.value
        return if (plainText != null)
            DocumentationContent.content(plainText)
        else if (documentation.right?.kind == "markdown") {
            val markupRenderer = configuration.descriptor.clientCustomization.markupSupport.markupRenderer
            // When the URL has no file name, the extension is taken from an empty string.
            val extension = FileUtilRt.getExtension(virtualFileUrl.fileName ?: "")
            // Here the right value is non-null, because its kind already matched "markdown".
            readAction { DocumentationContent.content(markupRenderer.convertMarkdownToHtml(project, fileLanguage, extension, documentation.right.value)) }
        } else
            null
    }

    /**
     * Compares the same five properties that the data class uses for its generated hashCode, so
     * equal symbols also hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanguageServerDocumentationSymbol) return false
        if (project != other.project) return false
        if (virtualFileUrl != other.virtualFileUrl) return false
        if (configuration != other.configuration) return false
        if (item != other.item) return false
        return icon == other.icon
    }
}
