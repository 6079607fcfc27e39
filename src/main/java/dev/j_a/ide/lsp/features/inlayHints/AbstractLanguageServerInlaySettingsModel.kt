package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.codeInsight.hints.ParameterHintsPassFactory
import com.intellij.codeInsight.hints.declarative.DeclarativeInlayHintsSettings
import com.intellij.codeInsight.hints.settings.InlayProviderSettingsModel
import com.intellij.lang.Language
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.panel
import org.eclipse.lsp4j.InlayHintKind
import javax.swing.JComponent

/**
 * Settings entry for one language and inlay hint kind. The initial checkbox state comes from
 * LanguageServerInlayHintSettings, which apply writes too; apply, reset and isModified read and write
 * DeclarativeInlayHintsSettings under providerId, which the provider reads.
 */
abstract class AbstractLanguageServerInlaySettingsModel(
    id: String,
    language: Language,
    override val group: InlayGroup,
    override val name: String,
    private val inlayHintKind: InlayHintKind?
) : InlayProviderSettingsModel(LanguageServerInlayHintSettings.getInstance().getState().isEnabled(language, inlayHintKind), id, language) {
    /**
     * Internal provider ID, see [inlayHintProviderId]
     */
    private val providerId = inlayHintProviderId(language, inlayHintKind)

    /**
     * There are no cases, so the case preview and description methods have nothing to return.
     */
    override val cases: List<ImmediateConfigurable.Case>
        get() = emptyList()

    private val lazyComponent: DialogPanel by lazy {
        panel {

        }
    }

    override val component: JComponent
        get() = lazyComponent

    override val mainCheckBoxLabel: String
        get() = name

    override val description: String?
        get() = null

    override fun getCasePreviewLanguage(c: ImmediateConfigurable.Case?): Language {
        return language
    }

    override fun getCaseDescription(c: ImmediateConfigurable.Case): String? {
        return null
    }

    override fun getCasePreview(c: ImmediateConfigurable.Case?): String? {
        return null
    }

    override val previewText: String?
        get() = null

    override fun apply() {
        DeclarativeInlayHintsSettings.getInstance().setProviderEnabled(providerId, isEnabled)
        // The next model of this kind starts from the stored state.
        inlayHintKind?.let { LanguageServerInlayHintSettings.getInstance().getState().setEnabled(language, it, isEnabled) }
        // Forces hints to be recomputed, so open editors show the changed setting on the next
        // pass.
        ParameterHintsPassFactory.forceHintsUpdateOnNextPass()
    }

    override fun isModified(): Boolean {
        return isEnabled != (DeclarativeInlayHintsSettings.getInstance().isProviderEnabled(providerId) ?: true)
    }

    override fun reset() {
        // A provider with no stored value counts as enabled.
        isEnabled = DeclarativeInlayHintsSettings.getInstance().isProviderEnabled(providerId) ?: true
    }
}
