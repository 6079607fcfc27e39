// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

/** The language of every file of the stand-in: its PSI is the plain text. */
class PlainTextLanguage private constructor() : Language("TEXT") {
    companion object {
        @JvmField
        val INSTANCE = PlainTextLanguage()
    }
}
