// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.settings

import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.lang.Language
import javax.swing.JComponent

/** One entry of the inlay settings: a provider of [language] switched on or off by [isEnabled]. */
abstract class InlayProviderSettingsModel(var isEnabled: Boolean, val id: String, val language: Language) {
    abstract val group: InlayGroup
    abstract val name: String
    abstract val cases: List<ImmediateConfigurable.Case>
    abstract val component: JComponent
    abstract val mainCheckBoxLabel: String
    abstract val description: String?
    abstract val previewText: String?

    abstract fun getCasePreviewLanguage(c: ImmediateConfigurable.Case?): Language?
    abstract fun getCaseDescription(c: ImmediateConfigurable.Case): String?
    abstract fun getCasePreview(c: ImmediateConfigurable.Case?): String?

    /** Stores [isEnabled]. */
    abstract fun apply()
    abstract fun isModified(): Boolean

    /** Shows the stored state again. */
    abstract fun reset()
}
