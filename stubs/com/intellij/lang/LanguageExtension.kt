// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.extensions.ExtensionPointName

/** The extensions of [epName] registered per language (`language="<id>"`, or `language="any"` for every language). */
open class LanguageExtension<T : Any>(private val epName: String) {
    fun allForLanguage(language: Language): List<T> =
        ComponentManagerImpl.descriptor.extensions[epName].orEmpty().map { it["language"] }
            .zip(ExtensionPointName<T>(epName).extensionList)
            .filter { (key, _) -> key == "any" || key == language.id }
            .map { it.second }
}
