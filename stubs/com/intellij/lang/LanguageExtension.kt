// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.openapi.components.impl.ComponentManagerImpl

/** An extension point whose extensions are registered for a language (`language="TEXT"`) or for all of them (`any`). */
open class LanguageExtension<T : Any>(private val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun allForLanguage(language: Language): List<T> = ComponentManagerImpl.extensions(name, "language", setOf(language.id, "any")) as List<T>

    fun forLanguage(language: Language): T? = allForLanguage(language).firstOrNull()
}
