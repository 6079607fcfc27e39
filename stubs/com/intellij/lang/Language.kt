// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

/** A language of files, by its unique [id]. */
abstract class Language protected constructor(val id: String) {
    override fun toString(): String = "Language: $id"
}
