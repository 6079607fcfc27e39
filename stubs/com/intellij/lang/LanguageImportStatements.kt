// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.psi.PsiFile

/** The `com.intellij.lang.importOptimizer` extensions. */
class LanguageImportStatements private constructor() : LanguageExtension<ImportOptimizer>("com.intellij.lang.importOptimizer") {
    /** The import optimizers of the file's language that support it. */
    fun forFile(file: PsiFile): Set<ImportOptimizer> = allForLanguage(file.language).filterTo(LinkedHashSet()) { it.supports(file) }

    companion object {
        @JvmField
        val INSTANCE = LanguageImportStatements()
    }
}
