// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager

/** Code completion of [completionType], invoked by the user or, with [autopopup], by typing. */
class CodeCompletionHandlerBase(private val completionType: CompletionType, private val autopopup: Boolean = false) {
    /**
     * Asks the `com.intellij.completion.contributor` extensions (all registered for any language), in a read action on the
     * calling thread (not the EDT), for the items at the caret that match the identifier typed before it, and shows them,
     * higher priorities first, in the editor's [Lookup]; without items none shows.
     */
    fun invokeCompletion(project: Project, editor: Editor) {
        val lookup = ApplicationManager.getApplication().runReadAction {
            val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@runReadAction null
            val offset = editor.caretModel.offset
            val text = editor.document.charsSequence
            var start = offset
            while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
            val parameters = CompletionParameters(file, file, completionType, offset, editor, autopopup)
            val result = CompletionResultSet(text.substring(start, offset))
            for (contributor in EP_NAME.extensionList) {
                contributor.fillCompletionVariants(parameters, result)
                if (result.isStopped) break
            }
            // Sorted by priority alone, without the platform's relevance weighing.
            val items = result.elements.sortedByDescending { (it as? PrioritizedLookupElement)?.priority ?: 0.0 }
            items.takeIf { it.isNotEmpty() }?.let { Lookup(project, editor, file, result.prefix, it) }
        }
        LookupManager.show(editor, lookup)
    }

    companion object {
        /** Set on an item to insert it at once when it is the only one; the stand-in always shows the popup. */
        @JvmField
        val DIRECT_INSERTION: Key<Boolean> = Key.create("DIRECT_INSERTION")

        private val EP_NAME = ExtensionPointName<CompletionContributor>("com.intellij.completion.contributor")
    }
}
