// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.application.options

import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings

/** The code style settings that apply to a file: one set for every project of the stand-in. */
object CodeStyle {
    private val settings = CodeStyleSettings()

    @JvmStatic
    fun getSettings(file: PsiFile): CodeStyleSettings = settings
}
