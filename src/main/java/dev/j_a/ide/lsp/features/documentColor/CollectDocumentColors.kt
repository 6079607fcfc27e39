/*
 * Asks each given language server configuration for the colors in one file and turns each answer
 * into clickable color-swatch inlays in the sink. A configuration whose request yields null is
 * skipped, and the remaining configurations are still processed. Colors are grouped by where their
 * range starts, so each start offset gets at most one inlay per server. Clicking a swatch calls
 * back into the collector with that color's original information, the configuration id and the
 * shared document identifier, which opens the color picker.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentColorParams

internal suspend fun collectDocumentColors(
    virtualFile: VirtualFile,
    configurations: Collection<LanguageServerConfiguration<*>>,
    document: Document,
    sink: InlayHintsSink,
    iconHeight: Int,
    offsetFromTop: Int,
    collector: DocumentColorInlayCollector,
    project: Project,
    editor: Editor
) {
    // The identifier is built once and reused both for the request and for every click handler, so
    // edits target the same document the colors came from.
    val documentIdentifier = DocumentUri.of(virtualFile).asIdentifier()
    val fileUriParameters = DocumentColorParams(documentIdentifier)

    for (configuration in configurations) {
        // A null answer skips only this server and leaves inlays from other servers unaffected.
        val colors = configuration.sendRequestAsync(DocumentColorRequest(fileUriParameters))
            ?: continue

        val colorSupport =
            configuration.descriptor.clientCustomization.documentColorSupport

        // Grouping uses only the range start, so two colors that begin at the same position but
        // end differently share one inlay group.
        colors
            .groupBy { colorInformation -> colorInformation.range.start } // TODO: work with ranges!
            .forEach { (position, colorInformations) ->
                if (colorInformations.isEmpty()) {
                    return@forEach
                }

                // Each color becomes its own swatch, sized to iconHeight and shifted down by
                // offsetFromTop. The hover wrapper binds this exact ColorInformation to the click,
                // so picking a new color replaces this color's original range.
                val colorInformationsInlays = colorInformations.map { colorInformation ->
                    val coloredIconPresentation = ColorInlayPresentation(
                        colorInformation.color.asJavaColor(),
                        iconHeight,
                        offsetFromTop
                    )

                    collector.factory.referenceOnHover(coloredIconPresentation) { event, _ ->
                        collector.handleColorInlayClick(
                            project = project,
                            configurationId = configuration.id,
                            colorSupport = colorSupport,
                            editor = editor,
                            event,
                            documentIdentifier = documentIdentifier,
                            originalColor = colorInformation
                        )
                    }
                }

                // With one color at a position the swatch is added as is. With two or more, the
                // swatches are shown side by side in one sequence.
                val colorsInlaysPresentation =
                    if (colorInformationsInlays.size == 1) {
                        colorInformationsInlays.single()
                    } else {
                        SequencePresentation(colorInformationsInlays)
                    }

                // LSP positions count characters in the server's negotiated encoding, so the
                // conversion must use this configuration's encoding to land on the right editor
                // offset.
                val inlayOffset = configuration.positionEncoding.positionToOffset(document, position)

                // The inlay sits inline at the start offset, just before the color text, and stays
                // attached to the text before it.
                sink.addInlineElement(
                    offset = inlayOffset,
                    relatesToPrecedingText = true,
                    presentation = colorsInlaysPresentation,
                    placeAtTheEndOfLine = false
                )
            }
    }
}
