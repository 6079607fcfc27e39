/*
 * Defines the usage type that labels language server references, with lazily localized text.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.usages.impl.rules.UsageType
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

object LanguageServerUsageTypes {
  @JvmStatic
  val Reference = UsageType(LanguageServerMessageBundle.lazyI18n("usage.type.reference"))
}
