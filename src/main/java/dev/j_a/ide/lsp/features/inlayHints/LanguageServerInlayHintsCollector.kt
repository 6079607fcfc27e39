/*
 * Collects the inlay hints of one LSP hint kind for a file and feeds them to the IDE's declarative
 * inlay sink. collectHintsForFile finds the servers that support inlay hints for the file. It asks
 * each server for the hints of the whole document through a cache keyed by provider, document,
 * range and kind, keeps the hints whose kind matches hintType, and hands each to createInlay.
 * createInlay converts the position, builds an optional tooltip, and renders either a plain string
 * label or a list of label parts. Each text piece carries an action payload only when there is
 * something to act on.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.HintColorKind
import com.intellij.codeInsight.hints.declarative.HintFontSize
import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.HintMarginPadding
import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintKind
import org.eclipse.lsp4j.InlayHintLabelPart
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.MarkupKind

private val HintFormatDefault = HintFormat.default

/**
 * Parameter hints are drawn slightly smaller than editor text, with no background and with padding
 * but no margin.
 */
private val HintFormatParameter = HintFormat(
    colorKind = HintColorKind.TextWithoutBackground,
    fontSize = HintFontSize.ABitSmallerThanInEditor,
    horizontalMarginPadding = HintMarginPadding.OnlyPadding,
)

internal class LanguageServerInlayHintsCollector(
  private val providerId: String,
  private val hintType: InlayHintKind?,
  private val editor: Editor
) : OwnBypassCollector {

  // hintType never changes for a collector, so the format is chosen once.
  private val inlayHintFormat: HintFormat by lazy {
    // Identity comparison is enough for enum constants; a null hintType falls back to the default
    // format.
    if (hintType === InlayHintKind.Parameter) HintFormatParameter else HintFormatDefault
  }

  override fun collectHintsForFile(file: PsiFile, sink: InlayTreeSink) {
    // A file without a virtual file yields no hints.
    val virtualFile = file.virtualFile ?: return
    val document = editor.document
    val project = file.project
    val manager = LanguageServerManager.getInstance(project)
    val serverConfigurations = manager.findServerConfigurations {
      it.isSupported(
        virtualFile,
        ServerFeatures.TextDocument.inlayHint,
        ClientFeatures.TextDocument.inlayHint
      )
    }
    if (serverConfigurations.isEmpty())
      return

    // Blocks the calling thread while the suspend requests run, and stops when the platform
    // cancels the collection.
    runBlockingCancellable {
      ensureActive()
      // The range covers the whole document, so one request per server returns every hint; the
      // same range is part of the cache key.
      val visibleRange = TextRange(0, document.textLength)
      for (serverConfiguration in serverConfigurations) {
        val documentUri = DocumentUri.of(virtualFile)
        val params = InlayHintParams(
          documentUri.asIdentifier(),
          serverConfiguration.positionEncoding.textRangeToRange(document, visibleRange)
        )
        val cacheKey = LanguageServerCacheManager.key(
          providerId,
          documentUri,
          visibleRange,
          hintType
        )
        // A null result skips this server and moves on to the next one.
        val inlayHints = LanguageServerCacheManager.cached(project, serverConfiguration, cacheKey) {
          serverConfiguration.sendRequestAsync {
            it.textDocumentService.inlayHint(params)
          }
        } ?: continue
        for (inlayHint in inlayHints) {
          ensureActive()
          // Hints with a null kind match only a collector whose hintType is also null.
          if (inlayHint.kind !== hintType) continue
          createInlay(
            project,
            sink,
            document,
            serverConfiguration,
            inlayHint
          )
        }
      }
    }
  }

  private fun createInlay(
    project: Project,
    sink: InlayTreeSink,
    document: Document,
    serverConfiguration: LanguageServerConfiguration<*>,
    serverHint: InlayHint
  ) {
    val tooltip = createInlayTooltip(serverHint, project, serverConfiguration)
    val inlayPosition = serverConfiguration.positionEncoding.run {
      // The server position is converted to a document offset using this server's position
      // encoding; the inlay is not tied to the preceding inlay and gets priority 200.
      InlineInlayPosition(positionToOffset(document, serverHint.position), false, 200)
    }
    // The label is an Either: left is a single string, right is a list of label parts.
    if (serverHint.label.isLeft)
      createLabelInlay(sink, serverConfiguration, inlayPosition, tooltip, serverHint)
    else
      createLabelPartsInlay(sink, serverHint, serverConfiguration, inlayPosition, tooltip)
  }

  private fun createLabelInlay(
    sink: InlayTreeSink,
    serverConfiguration: LanguageServerConfiguration<*>,
    inlayPosition: InlineInlayPosition,
    tooltip: String?,
    serverHint: InlayHint
  ) {
    sink.addPresentation(
      inlayPosition,
      null,
      tooltip,
      inlayHintFormat
    ) {
      // The whole string becomes one text node, and its payload is built without a label part.
      text(
        serverHint.label.left,
        createPayloadData(serverConfiguration, serverHint, null)
      )
    }
  }

  private fun createLabelPartsInlay(
    sink: InlayTreeSink,
    serverHint: InlayHint,
    serverConfiguration: LanguageServerConfiguration<*>,
    inlayPosition: InlineInlayPosition,
    tooltip: String?
  ) {
    // A null or empty parts list adds no presentation at all.
    val labelParts = serverHint.label.right.takeUnless { it.isNullOrEmpty() } ?: return
    sink.addPresentation(inlayPosition, null, tooltip, inlayHintFormat) {
      list {
        for (labelPart in labelParts)
          // Each part is a separate text node so that each can carry its own payload.
          text(
            labelPart.value,
            createPayloadData(serverConfiguration, serverHint, labelPart)
          )
      }
    }
  }

  private fun createPayloadData(
    serverConfiguration: LanguageServerConfiguration<*>,
    serverHint: InlayHint,
    labelPart: InlayHintLabelPart?
  ): InlayActionData? =
    if (
      serverHint.textEdits != null
      || labelPart?.command != null
      || labelPart?.location != null
    ) {
      // Carries the server id together with the hint and the part, so the payload identifies which
      // server produced it.
      encodeInlayPayload(
        LanguageServerInlayActionPayload(
          serverConfiguration.id,
          serverHint,
          labelPart
        )
      )
    } else {
      null
    }

  private fun createInlayTooltip(
    inlayHint: InlayHint,
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>
  ): String? {
    if (inlayHint.tooltip == null)
      return null

    var tooltip: String? = null

    inlayHint.tooltip.run {
      if (isLeft)
        tooltip = left

      else if (isRight) {
        val markupContent = right
        tooltip =
          when (markupContent.kind) {
            // Plain text is used as given.
            MarkupKind.PLAINTEXT -> right.value
            // Markdown is converted to HTML by the markup renderer of the server's client
            // customization.
            MarkupKind.MARKDOWN -> serverConfiguration.descriptor.clientCustomization.markupSupport.markupRenderer.convertMarkdownToHtml(
              project,
              null,
              null,
              markupContent.value
            )

            else -> {
              // Any other markup kind is logged as an error, and the hint gets no tooltip.
              serverConfiguration.logger.error("unknown markup kind: " + markupContent.kind)
              null
            }
          }
      }
    }
    return tooltip
  }
}
