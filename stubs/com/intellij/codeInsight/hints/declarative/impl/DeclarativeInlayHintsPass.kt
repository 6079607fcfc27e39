// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayHintsProviderFactory
import com.intellij.codeInsight.hints.declarative.InlayPosition
import com.intellij.codeInsight.hints.declarative.InlayProviderInfo
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.codeInsight.hints.declarative.PresentationTreeBuilder
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/**
 * The pass that shows declarative hints: each provider the registered factories offer for the file's language
 * collects its hints, which replace the editor's earlier ones. A click on a hint goes to the handler of the
 * action data of the text under it.
 */
internal object DeclarativeInlayHintsPass {
    private val factories = ExtensionPointName<InlayHintsProviderFactory>("com.intellij.codeInsight.declarativeInlayProviderFactory")

    fun collect(file: PsiFile, editor: Editor) {
        // Only an OwnBypassCollector adds hints here, unlike the platform, which also visits each
        // element with a SharedBypassCollector.
        val inlays = factories.extensionList.flatMap { it.getProvidersForLanguage(file.language) }.flatMap { info ->
            Sink(info, editor).also { sink -> (info.provider.createCollector(file, editor) as? OwnBypassCollector)?.collectHintsForFile(file, sink) }.inlays
        }
        editor.inlayModel.replace(this, inlays)
    }

    private class Sink(private val info: InlayProviderInfo, private val editor: Editor) : InlayTreeSink {
        val inlays = ArrayList<Inlay>()

        override fun addPresentation(
            position: InlayPosition,
            payloads: List<Any>?,
            tooltip: String?,
            hintFormat: HintFormat,
            builder: PresentationTreeBuilder.() -> Unit,
        ) {
            val texts = Texts().apply(builder).texts
            // Positions other than InlineInlayPosition fail this cast, unlike the platform, which
            // also places hints at the end of a line or above it.
            inlays += Inlay((position as InlineInlayPosition).offset, false, info.providerName, texts.joinToString("") { it.first }, tooltip) { column ->
                var end = 0
                val action = texts.firstOrNull { (text, _) -> end += text.length; column < end }?.second
                action?.let { InlayActionHandler.getActionHandler(it.handlerId)?.handleClick(editor, it.payload) }
            }
        }
    }

    private class Texts : PresentationTreeBuilder {
        val texts = ArrayList<Pair<String, InlayActionData?>>()

        override fun list(builder: PresentationTreeBuilder.() -> Unit) = builder()
        override fun text(text: String, actionData: InlayActionData?) {
            texts += text to actionData
        }
    }
}
