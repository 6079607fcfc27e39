/*
 * Creates the usage-highlighting handler backed by a language server, but only in main editors
 * whose file some configured server supports for document highlights; otherwise it returns null.
 * DumbAware lets it run while indexes are unavailable.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiFile

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

internal class LanguageServerHighlightUsagesFactory : HighlightUsagesHandlerFactory, DumbAware {
    override fun createHighlightUsagesHandler(
        editor: Editor,
        file: PsiFile
    ): HighlightUsagesHandlerBase<*>? {
        // Other editor kinds, such as previews, get no handler.
        if (editor.editorKind != EditorKind.MAIN_EDITOR) return null
        val project = editor.project ?: file.project
        val manager = LanguageServerManager.getInstance(project)
        // One matching configuration is enough, and it must support documentHighlight on both the
        // server and the client side. With no configurations, any returns false.
        val isSupported = manager.serverConfigurations().any { definition ->
            definition.isSupported(
                file.virtualFile,
                ServerFeatures.TextDocument.documentHighlight,
                ClientFeatures.TextDocument.documentHighlight
            )
        }

        return if (isSupported) LanguageServerHighlightUsagesHandler(editor, file) else null
    }
}
