package dev.j_a.ide.lsp.features.onTypeFormatting

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/**
 * Triggers `textDocument/onTypeFormatting` LSP requests when Enter is pressed, since a line break does not reach
 * [OnTypeFormattingTypedHandler].
 */
class OnTypeFormattingEnterHandler : EnterHandlerDelegateAdapter() {

    /**
     * Runs after Enter has been handled, so the request is made with the line break already typed.
     */
    override fun postProcessEnter(file: PsiFile, editor: Editor, dataContext: DataContext): EnterHandlerDelegate.Result {
        LanguageServerOnTypeFormatting.processOnTypeFormatting(editor, file, '\n')
        // Continue lets the other Enter handlers run as well.
        return EnterHandlerDelegate.Result.Continue
    }
}
