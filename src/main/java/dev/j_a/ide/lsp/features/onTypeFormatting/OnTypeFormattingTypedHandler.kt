/*
 * Connects each typed character to the LSP on-type formatting logic, which itself decides whether
 * a server and trigger character apply.
 */
package dev.j_a.ide.lsp.features.onTypeFormatting

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Triggers `textDocument/onTypeFormatting` LSP requests when a character is typed.
 */
class OnTypeFormattingTypedHandler : TypedHandlerDelegate() {

    override fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result{
        LanguageServerOnTypeFormatting.processOnTypeFormatting(editor, file, c);
        // CONTINUE leaves the typed-character chain open to other delegates.
        return Result.CONTINUE;
    }
}
