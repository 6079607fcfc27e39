/*
 * Persists, for each language id, the set of LSP inlay hint kinds the user has switched off,
 * stored in editor.xml under the code settings category. The platform saves through getState and
 * restores through loadState, which replaces the whole State object; callers query and toggle
 * through State.isEnabled and setEnabled, where a kind that is absent from the map counts as
 * enabled.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.lang.Language
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.annotations.OptionTag
import org.eclipse.lsp4j.InlayHintKind

@com.intellij.openapi.components.State(
  name = "LanguageServerInlayHintsSettings", storages = [Storage("editor.xml")],
  category = SettingsCategory.CODE
)
@Service
class LanguageServerInlayHintSettings : PersistentStateComponent<LanguageServerInlayHintSettings.State> {
  companion object {
    @JvmStatic
    fun getInstance(): LanguageServerInlayHintSettings =
      service<LanguageServerInlayHintSettings>()
  }

  /**
   * Volatile so that a State swapped in by loadState on one thread is seen by readers on other
   * threads.
   */
  @Volatile
  private var state: State = State()

  override fun getState(): State = state

  override fun loadState(state: State) {
    this.state = state
  }

  class State {
    @OptionTag("LSP_LANGUAGE_DISABLED_INLAY_KINDS")
    @JvmField
    var languageToDisabledInlayKinds = mutableMapOf<String, MutableSet<InlayHintKind>>()

    fun isEnabled(language: Language, inlayHintKind: InlayHintKind?): Boolean {
      // A language with no entry has every kind enabled.
      val disabledInlayKinds = languageToDisabledInlayKinds[language.id] ?: return true

      // A null kind is reported disabled only if the set holds null, which setEnabled never adds.
      return disabledInlayKinds.contains(inlayHintKind).not()
    }

    fun setEnabled(language: Language, inlayHintKind: InlayHintKind, enable: Boolean) {
      if (enable) {
        val disabledInlayKinds = languageToDisabledInlayKinds[language.id]

        // Enabling only removes the kind; an emptied set stays in the map and still means all
        // enabled.
        disabledInlayKinds?.remove(inlayHintKind)
      } else {
        // The set is created on first disable, and disabling the same kind twice stores it once.
        languageToDisabledInlayKinds.getOrPut(language.id) { mutableSetOf() }.add(inlayHintKind)
      }
    }
  }
}
