// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.ThreadingAssertions

/** The Extend Selection action. */
class SelectWordHandler {
    /**
     * Selects, among the ranges that the `com.intellij.extendWordSelectionHandler` extensions offer for the file
     * around the caret, the smallest that strictly contains the selection (the caret, without one). Runs on the EDT.
     */
    fun execute(editor: Editor) {
        ThreadingAssertions.assertEventDispatchThread()
        val project = editor.project ?: return
        val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
        val selection = editor.selectionModel.let { TextRange(it.selectionStart, it.selectionEnd) }
        // Handlers are offered only the file; the platform offers each element from the caret
        // upward.
        val ranges = EP_NAME.extensionList.filter { it.canSelect(file) }
            .flatMap { it.select(file, editor.document.charsSequence, editor.caretModel.offset, editor).orEmpty() }
        ranges.filterNotNull().filter { it.containsRange(selection.startOffset, selection.endOffset) && it != selection }
            .minByOrNull { it.length }
            ?.let { editor.selectionModel.setSelection(it.startOffset, it.endOffset) }
    }

    private companion object {
        val EP_NAME = ExtensionPointName<ExtendWordSelectionHandler>("com.intellij.extendWordSelectionHandler")
    }
}
