package dev.j_a.ide.lsp.features.documentColor

import org.eclipse.lsp4j.Color as LspColor
import java.awt.Color
import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.ColorChooserService
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.picker.ColorListener
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientDocumentColorSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.awt.event.MouseEvent
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * LSP components are doubles in 0..1, the range the float AWT constructor takes.
 */
internal fun LspColor.asJavaColor() =
    Color(red.toFloat(), green.toFloat(), blue.toFloat(), alpha.toFloat())

/**
 * AWT components are ints in 0..255, so 255 becomes 1.0 and 51 becomes 0.2.
 */
internal fun Color.toLspColor() =
    LspColor(red / 255.0, green / 255.0, blue / 255.0, alpha / 255.0)

/**
 * Collects document color information and converts it into inlay hints.
 *
 * This collector is called by the IDE when displaying inlay hints in an editor. It:
 * - Finds all applicable language server configurations for the current file.
 * - Sends a documentColor request to each matching language server.
 * - Converts the received color information into inlay hint elements.
 * - Registers mouse click listeners to handle color editing.
 * - Provides color picker integration for modifying colors in the document.
 */
internal class DocumentColorInlayCollector(
    editor: Editor
) : FactoryInlayHintsCollector(editor) {
    override fun collect(
        element: PsiElement,
        editor: Editor,
        sink: InlayHintsSink
    ): Boolean {
        // Only process document color requests on file level
        if (element !is PsiFile) {
            // True lets the traversal continue down to the file element, where the real work
            // happens.
            return true
        }

        val project = editor.project ?: element.project
        // Without a virtual file or document there is nothing to send to a server or map ranges
        // against, so collection stops.
        val file = element.virtualFile ?: return false
        val document = element.viewProvider.document ?: return false

        // Find all language servers that support document color for the current file
        val applicableConfigurations =
            LanguageServerManager
                .getInstance(project)
                .findServerConfigurations { configuration ->
                    configuration.isSupported(
                        file,
                        ServerFeatures.TextDocument.documentColor,
                        ClientFeatures.TextDocument.documentColor
                    )
                }

        // No server supports document color for this file, so no child element can produce hints
        // either.
        if (applicableConfigurations.isEmpty()) {
            return false
        }

        // A zero-width placeholder gives the height of a text-sized inlay, used to size the color
        // swatch.
        val inlayHeight = factory.textSpacePlaceholder(0, true).height
        // Centers the swatch vertically in the line; for a line height of 20 and an inlay height
        // of 15 the offset is 2 (2.5 truncated).
        val inlayVerticalOffset = ((editor.lineHeight - inlayHeight) / 2.0).toInt()

        // Blocks until every matching server has answered or the collection is cancelled, so hints
        // are added to the sink before collect returns.
        runBlockingCancellable {
            collectDocumentColors(
                file,
                applicableConfigurations,
                document,
                sink,
                inlayHeight,
                inlayVerticalOffset,
                this@DocumentColorInlayCollector,
                project,
                editor
            )
        }

        // False stops the traversal: colors are collected once for the whole file, so child
        // elements need no visit.
        return false
    }

    internal fun handleColorInlayClick(
        project: Project,
        configurationId: LanguageServerConfigurationId,
        colorSupport: ClientDocumentColorSupport,
        editor: Editor,
        event: MouseEvent,
        documentIdentifier: TextDocumentIdentifier,
        originalColor: ColorInformation
    ) {
        // Don't try to open the color picker for disposed projects
        if (project.isDisposed) {
            return
        }

        // Show color picker popup on click
        ApplicationManager.getApplication().invokeLater(
            {
                // Only the last color chosen while the popup is open is kept; closing without a
                // choice leaves it null and changes nothing.
                var selectedColor: Color? = null
                val listener =
                    ColorListener { color: Color, _: Any ->
                        selectedColor = color
                    }

                // The selected color is applied once the popup is closed
                ColorChooserService.getInstance().showPopup(
                    project,
                    originalColor.color.asJavaColor(),
                    listener,
                    RelativePoint(event),
                    colorSupport.showAlpha
                ) {
                    // Runs when the popup closes, so the document is edited at most once per
                    // click.
                    selectedColor?.let {
                        applySelectedColor(project, editor, configurationId, colorSupport, originalColor, documentIdentifier, it)
                    }
                }
            },
            ModalityState.defaultModalityState()
        )
    }

    private fun applySelectedColor(
        project: Project,
        editor: Editor,
        configurationId: LanguageServerConfigurationId,
        colorSupport: ClientDocumentColorSupport,
        originalColor: ColorInformation,
        documentIdentifier: TextDocumentIdentifier,
        selectedColor: Color
    ) {
        val languageServerManager = LanguageServerManager.getInstance(project)
        // The configuration may have been removed since the inlay was created; the click is then
        // ignored.
        val configuration =
            languageServerManager.findServerConfiguration(configurationId) ?: return

        // The presentation request runs on the server's scope, off the UI thread; the edit happens
        // later in a write command.
        configuration.server.serverScope.launch {
            val presentations =
                configuration.sendRequestAsync { server ->
                    server.textDocumentService.colorPresentation(
                        ColorPresentationParams(
                            documentIdentifier,
                            selectedColor.toLspColor(),
                            originalColor.range
                        )
                    )
                }
            // A server with no presentation for the color leaves the document unchanged.
            if (presentations.isNullOrEmpty()) {
                return@launch
            }

            // Call the customizable preferred formatting handler
            val presentation = colorSupport.choosePreferredPresentation(presentations) ?: return@launch

            // Groups the edits into one undoable command under this name.
            val undoName = LanguageServerMessageBundle.i18n("documentColor.inlayProvider.applyColorCommand.name")
            writeCommandAction(project, undoName) {
                val document = editor.document

                // Markers are created before the main edit so additional edits keep their
                // positions after the main edit shifts the text.
                val additionalEditMarkers =
                    presentation.additionalTextEdits?.map {
                        document.createRangeMarker(rangeToTextRange(configuration.positionEncoding, document, it.range)) to it.newText
                    } ?: emptyList()

                if (presentation.textEdit != null) {
                    TextEdits.applyTextEditsInWriteAction(document, configuration.positionEncoding, listOf(presentation.textEdit))
                } else {
                    // If no textEdit is provided, directly replace the text
                    val replacementRange = rangeToTextRange(configuration.positionEncoding, document, originalColor.range)
                    // Falls back to the presentation label over the original color range,
                    // converted with the server's position encoding.
                    editor.document.replaceString(replacementRange.startOffset, replacementRange.endOffset, presentation.label)
                }

                // Additional edits are applied last, through their markers, so their original
                // server ranges stay valid.
                if (additionalEditMarkers.isNotEmpty()) {
                    // Apply all additional text edits as written by the language server
                    TextEdits.applyRangeMarkersWithTextInWriteAction(document, additionalEditMarkers)
                }
            }
        }
    }
}
