// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.openapi.fileTypes.PlainTextLanguage
import java.util.concurrent.CopyOnWriteArrayList

/** A language of files, by its unique [id]. */
abstract class Language protected constructor(val id: String) {
    init {
        // Duplicate ids are kept here; the IDE throws.
        registered += this
    }

    override fun toString(): String = "Language: $id"

    companion object {
        private val registered = CopyOnWriteArrayList<Language>()

        /** The languages created so far, the plain-text one among them. */
        @JvmStatic
        fun getRegisteredLanguages(): Collection<Language> = PlainTextLanguage.INSTANCE.let { registered.toList() }
    }
}
