/*
 * Shows language-server code lenses as editor inlay hints through a single provider object. It has
 * no settings, stays out of the settings list and offers an empty configuration panel. For each
 * file it hands out a collector only when some configured server supports code lenses on both the
 * server and client side.
 */
package dev.j_a.ide.lsp.features.codeLenses

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.intellij.ui.dsl.builder.panel
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

object CodeLensInlayHintsProvider : InlayHintsProvider<NoSettings> {
    /**
     * The key id is passed through UniquePluginId.create, which derives the id actually
     * registered.
     */
    override val key = SettingsKey<NoSettings>(UniquePluginId.create("dev.j_a.lsp.codeLens"))
    override val name = "LSP Code Lens"
    override var previewText: String? = null
    override var isVisibleInSettings = false
    override fun createSettings() = NoSettings()

    @Suppress("UnstableApiUsage")
    override fun createConfigurable(settings: NoSettings) = object : ImmediateConfigurable {
        override fun createComponent(listener: ChangeListener) = panel {}
    }

    override fun getCollectorFor(file: PsiFile, editor: Editor, settings: NoSettings, sink: InlayHintsSink): InlayHintsCollector? {
        // A PSI file without a backing virtual file gets no collector, so it shows no lenses.
        val virtualFile = file.virtualFile ?: return null

        // any() stops at the first matching configuration; with no configurations the result is
        // false.
        val supported = LanguageServerManager.getInstance(file.project).serverConfigurations().any {
            it.isSupported(virtualFile, ServerFeatures.TextDocument.codeLens, ClientFeatures.TextDocument.codeLens)
        }

        // Returning null turns the provider off for this editor, so no code-lens hints are shown.
        return if (supported) CodeLensHintsCollector(editor) else null
    }
}
