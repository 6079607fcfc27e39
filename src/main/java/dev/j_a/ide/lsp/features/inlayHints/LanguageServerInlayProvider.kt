/*
 * Supplies a declarative inlay-hint provider tied to one provider id and one LSP hint kind (null
 * meaning neither type nor parameter), creating a collector per file and editor only while that id
 * is enabled.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.DeclarativeInlayHintsSettings
import com.intellij.codeInsight.hints.declarative.InlayHintsCollector
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.InlayHintKind

class LanguageServerInlayProvider(
    private val providerId: String,
    private val inlayKind: InlayHintKind?,
) : InlayHintsProvider {
    override fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector? {
        // Comparing with `!= false` counts a null setting as enabled.
        if (DeclarativeInlayHintsSettings.getInstance().isProviderEnabled(providerId) != false)
            return LanguageServerInlayHintsCollector(providerId, inlayKind, editor)
        else
            return null     // Disable when inlay hints of this provider are disabled
    }
}
