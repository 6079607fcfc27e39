// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JPanel

/**
 * The pass that shows the inlays of the presentation providers: the collector of each provider the registered
 * factories offer for the file's language visits the file (the stand-in's only element), and its inlays (rows above a line, or
 * presentations inside it) replace the editor's earlier ones. A click goes to the presentation at the clicked column.
 */
internal object InlayHintsPass {
    private val factories = ExtensionPointName<InlayHintsProviderFactory>("com.intellij.codeInsight.inlayProviderFactory")

    fun collect(file: PsiFile, editor: Editor) {
        val providers = factories.extensionList.filter { file.language in it.getLanguages() }.flatMap { it.getProvidersInfoForLanguage(file.language) }
        editor.inlayModel.replace(this, providers.flatMap { collect(it, file, editor) })
    }

    private fun <T : Any> collect(provider: InlayHintsProvider<T>, file: PsiFile, editor: Editor): List<Inlay> {
        val sink = Sink(provider.name)
        // Collects once on the file; the platform calls collect on each element until it returns
        // false.
        provider.getCollectorFor(file, editor, provider.createSettings(), sink)?.collect(file, editor, sink)
        return sink.inlays
    }

    private class Sink(private val source: String) : InlayHintsSink {
        val inlays = ArrayList<Inlay>()

        override fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation) {
            inlays += Inlay(offset, true, source, presentation.toString(), null) { column -> click(presentation, column) }
        }

        override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
            inlays += Inlay(offset, false, source, presentation.toString(), null, presentation) { column -> click(presentation, column) }
        }

        private fun click(presentation: InlayPresentation, column: Int) =
            presentation.mouseClicked(MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, column, 0, 1, false), Point(column, 0))
    }
}
