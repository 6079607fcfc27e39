/*
 * Provides document color inlays for files served by language servers and has no user settings. It
 * hands out a DocumentColorInlayCollector only when some known configuration supports document
 * color for the file on both the server and client side; otherwise the file gets no collector. The
 * collector then narrows this down again per file before sending requests.
 */
package dev.j_a.ide.lsp.features.documentColor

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
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import javax.swing.JComponent

@Suppress("UnstableApiUsage")
internal object DocumentColorInlayProvider : InlayHintsProvider<NoSettings> {
    /**
     * The key id is passed through UniquePluginId.create, so it stays distinct per plugin build.
     */
    override val key = SettingsKey<NoSettings>(
        UniquePluginId.create("dev.j_a.lsp.documentColor"),
    )

    override val name = LanguageServerMessageBundle.i18n("documentColor.inlayProvider.name")

    override val previewText: String? = null

    override fun createSettings() = NoSettings()

    override fun createConfigurable(settings: NoSettings) =
        object : ImmediateConfigurable {
            // There is nothing to configure, so the settings UI is an empty panel.
            override fun createComponent(listener: ChangeListener): JComponent = panel { }
        }

    override fun getCollectorFor(
        file: PsiFile,
        editor: Editor,
        settings: NoSettings,
        sink: InlayHintsSink
    ): InlayHintsCollector? {
        // A PSI file without a backing virtual file cannot be matched to a server, so it gets no
        // collector.
        val virtualFile = file.virtualFile ?: return null
        val serverManager = LanguageServerManager.getInstance(file.project)
        // The check stops at the first configuration that supports document color for this file.
        val isDocumentColorSupported = serverManager
            .serverConfigurations().any { configuration -> configuration.isSupported(
                file = virtualFile,
                serverFeature = ServerFeatures.TextDocument.documentColor,
                clientFeature = ClientFeatures.TextDocument.documentColor
            ) }

        return if (isDocumentColorSupported) {
            DocumentColorInlayCollector(editor)
        } else {
            null
        }
    }
}
