/*
 * Supplies quick documentation for a text range by asking a language server for hover information.
 * Each target holds only a configuration id and a smart pointer to the range, so the file, range
 * and configuration are looked up again whenever they are needed. The presentation is built
 * synchronously under read access, while the documentation itself is fetched asynchronously
 * outside read access. The async path turns the range into an LSP position and sends the hover
 * request through a per-project cache, then renders whichever form of hover content the server
 * returned with the client's markup support.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.lang.Language
import com.intellij.model.Pointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.SmartPsiFileRange
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import java.util.concurrent.CancellationException

internal class AsyncLanguageServerDocumentationTarget(
    val configurationId: LanguageServerConfigurationId,
    val psiRangePointer: SmartPsiFileRange,
) : DocumentationTarget {
    /**
     * A hard pointer keeps this target itself; it stays usable because the state it holds is
     * resolved lazily.
     */
    override fun createPointer(): Pointer<out DocumentationTarget> =
        Pointer.hardPointer(this)

    override fun computePresentation(): TargetPresentation {
        ThreadingAssertions.assertReadAccess()
        val file = psiRangePointer.dereference()
        val range = psiRangePointer.range
        val configuration = configurationId.find(psiRangePointer.project)
        return if (file != null && range != null && configuration != null) {
            configuration.descriptor.clientCustomization.documentationSupport
                .getTargetElementPresentation(file, file.text.substring(range.startOffset, range.endOffset), range.startOffset, range.endOffset)
        } else {
            // Fallback label used when the file was invalidated, the range was lost or the
            // configuration id no longer resolves in the project.
            TargetPresentation.builder(LanguageServerMessageBundle.i18n("documentation.presentation.invalid")).presentation()
        }
    }

    /**
     * Asserts the expected threading (background thread with read access) and returns no hint.
     */
    override fun computeDocumentationHint(): String? {
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertReadAccess()
        return null
    }

    /**
     * Returns null synchronously if the pointer no longer resolves; otherwise the work is deferred
     * to an async result that runs without read access.
     */
    override fun computeDocumentation(): DocumentationResult? = psiRangePointer.dereference()?.let {
        DocumentationResult.asyncDocumentation {
            ThreadingAssertions.assertNoReadAccess()
            val project = psiRangePointer.project
            // The pointer is dereferenced again inside the async block, in a read action, because
            // the file or range may have been invalidated between scheduling and execution.
            val (file, range) = readAction { psiRangePointer.dereference() to psiRangePointer.range }
            val configuration = configurationId.find(project)
            // A disposed project or any unresolved piece yields no documentation rather than an
            // error.
            if (project.isDisposed || file == null || range == null || configuration == null) {
                null
            } else {
                val document = readAction { file.fileDocument }
                // A file without a virtual file cannot be addressed by a URI, so no request is
                // sent.
                val documentVirtualFile = file.virtualFile ?: return@asyncDocumentation null
                val documentUri = DocumentUri.of(documentVirtualFile)
                // The client customization picks one offset from the range's start and end; the
                // read action below converts it with the server's position encoding.
                val documentationTargetRequestOffset = configuration.descriptor.clientCustomization
                    .documentationSupport
                    .getDocumentationTargetRequestOffset(range.startOffset, range.endOffset)
                val position = readAction {
                    configuration.positionEncoding.offsetToPosition(document, documentationTargetRequestOffset)
                }
                cachedDocumentation(project, configuration, documentUri, position, file.language, documentVirtualFile.extension)
            }
        }
    }

    /**
     * The cache key combines a fixed tag, the document URI and the position, so requests at the
     * same position of the same document share one key.
     */
    private suspend fun cachedDocumentation(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        position: Position,
        sourceLanguage: Language,
        fileExtension: String?,
    ) = LanguageServerCacheManager.cached(
        project,
        configuration,
        LanguageServerCacheManager.key("asyncDocumentation", documentUri, position),
    ) {
        val hover = try {
            configuration.sendRequestAsync {
                it.textDocumentService.hover(HoverParams(documentUri.asIdentifier(), position))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            configuration.logger.warn("Error loading quick documentation", e)
            // Any other failure is logged and treated like an absent hover, making the cached
            // block return null.
            null
        } ?: return@cached null
        val markupSupport = configuration.descriptor.clientCustomization.markupSupport
        // Hover contents are an Either: the left side holds a list of strings or marked strings,
        // the right side a single MarkupContent; each side is passed to render.
        when {
            hover.contents.isLeft -> render(project, markupSupport, sourceLanguage, fileExtension, hover.contents.left)
            hover.contents.isRight -> render(project, markupSupport, sourceLanguage, fileExtension, hover.contents.right)
            else -> null
        }
    }
}
