/*
 * Underlines links reported by language servers as highlighted references, following the external
 * annotator's three phases. collectInformation runs under read access, picks the configurations
 * that support document links for the file and records a versioned document identifier. doAnnotate
 * re-checks that identifier, asks each configuration for links and resolves links that lack a
 * target where the server supports it. apply checks the version again and turns each link range
 * into a silent annotation with an optional tooltip and a fix that opens the target.
 */
package dev.j_a.ide.lsp.features.documentLink

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams

/**
 * Applies document links.
 */
class DocumentLinkAnnotator : ExternalAnnotator<DocumentLinkAnnotatorInput, DocumentLinkAnnotatorData>() {
  /**
   * Returns null, so the later phases do nothing, when the editor has no project, the file has no
   * virtual file or document, or no configuration matches.
   */
  override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): DocumentLinkAnnotatorInput? {
    ThreadingAssertions.assertReadAccess()

    val project = editor.project ?: return null
    val virtualFile = file.virtualFile ?: editor.virtualFile ?: return null
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return null

    // Check if the file needs any language server that supports document link.
    val relevantConfigurations = LanguageServerManager.getInstance(project).findServerConfigurations {
      it.isSupported(
        virtualFile,
        serverFeature = ServerFeatures.TextDocument.documentLink,
        clientFeature = ClientFeatures.TextDocument.documentLink,
      )
    }

    if (relevantConfigurations.isEmpty()) {
      return null
    }

    // The versioned identifier ties the input to the document's current state, and the later
    // phases compare against it to drop stale work.
    val documentIdentifier = DocumentUri.versioned(virtualFile, document)
    return DocumentLinkAnnotatorInput(
      project, documentIdentifier, file, virtualFile,
      relevantConfigurations.map { it.id },
    )
  }

  override fun doAnnotate(collectedInfo: DocumentLinkAnnotatorInput?): DocumentLinkAnnotatorData? {
    if (collectedInfo == null) {
      return null
    }

    if (!collectedInfo.virtualFile.isValid) {
      return null
    }

    val document = PsiDocumentManager.getInstance(collectedInfo.project).getDocument(collectedInfo.file) ?: return null
    val documentIdentifier = DocumentUri.versioned(collectedInfo.virtualFile, document)

    if (documentIdentifier != collectedInfo.documentIdentifier) {
      // The document changed since the information was collected.
      return null
    }

    // Servers are queried one after another inside a cancellable blocking coroutine. A
    // configuration that can no longer be found, or that returns null, is skipped, so data may end
    // up empty but is still returned.
    return runBlockingCancellable {
      val data = mutableMapOf<LanguageServerConfigurationId, List<DocumentLink>>()
      collectedInfo.configurations.forEach { configurationId ->
        val configuration = LanguageServerManager.getInstance(collectedInfo.project).findServerConfiguration(configurationId)
          ?: return@forEach
        val links = configuration.sendRequestAsync { server ->
          server.textDocumentService.documentLink(
            DocumentLinkParams(documentIdentifier),
          )
        } ?: return@forEach
        // A link without a target gets it, with its tooltip, from the server, where the server resolves links.
        if (configuration.isSupported(collectedInfo.virtualFile, ServerFeatures.TextDocument.documentLinkResolve, null)) {
          links.filter { it.target == null }.forEach { link ->
            val resolved = configuration.sendRequestAsync { server -> server.textDocumentService.documentLinkResolve(link) }
            // If resolving yields null, the target stays null and the old tooltip is kept.
            link.target = resolved?.target
            link.tooltip = resolved?.tooltip ?: link.tooltip
          }
        }

        // Empty link lists are left out, so apply only walks configurations that have at least one
        // link.
        if (links.isNotEmpty()) {
          data[configurationId] = links
        }
      }

      // The result carries the identifier from collection, which was just shown to equal the
      // current one.
      DocumentLinkAnnotatorData(collectedInfo.documentIdentifier, data)
    }
  }

  override fun apply(file: PsiFile, annotationResult: DocumentLinkAnnotatorData?, holder: AnnotationHolder) {
    ThreadingAssertions.assertReadAccess()

    if (annotationResult == null) {
      return
    }

    val virtualFile = file.virtualFile ?: return
    val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return

    val documentIdentifier = DocumentUri.versioned(virtualFile, document)
    if (documentIdentifier != annotationResult.documentIdentifier) {
      // The document changed since the links were requested.
      return
    }

    annotationResult.data.forEach { (configurationId, links) ->
      val configuration = LanguageServerManager.getInstance(file.project).findServerConfiguration(
        configurationId,
      ) ?: return@forEach
      val customization = configuration.descriptor.clientCustomization.documentLinkSupport

      // Each link range is mapped from protocol positions to editor offsets with the encoding of
      // the same configuration that produced it.
      links.forEach { link ->
        val range = configuration.positionEncoding.rangeToTextRange(
          document, link.range,
        )

        holder.newSilentAnnotation(HighlightInfoType.HIGHLIGHTED_REFERENCE_SEVERITY)
          .range(range)
          .textAttributes(DefaultLanguageHighlighterColors.HIGHLIGHTED_REFERENCE)
          .apply {
            if (link.tooltip != null && customization.showTooltips()) {
              tooltip(link.tooltip)
            }
            // Alt+Enter on the link opens its target.
            link.target?.let { withFix(OpenDocumentLinkFix(it)) }
          }
          .create()
      }
    }
  }

  /**
   * Returning true lets the annotator run while indexing is in progress (dumb mode).
   */
  override fun isDumbAware(): Boolean {
    return true
  }
}
