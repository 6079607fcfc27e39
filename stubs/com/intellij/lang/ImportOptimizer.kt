// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.psi.PsiFile

/** Optimize Imports for the files it supports: `com.intellij.lang.importOptimizer` extensions, per language. */
interface ImportOptimizer {
    fun supports(file: PsiFile): Boolean

    /** Called in a background read action; the runnable it returns changes the file in a write action on the EDT. */
    fun processFile(file: PsiFile): Runnable
}
