// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.psi.PsiFile

/** Gives the structure view of the files of a language. */
interface PsiStructureViewFactory {
    fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder?
}

/** The `com.intellij.lang.psiStructureViewFactory` extensions. */
object LanguageStructureViewBuilder : LanguageExtension<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory") {
    /** The structure view of [file] from the first factory of its language that has one. */
    fun getStructureViewBuilder(file: PsiFile): StructureViewBuilder? =
        allForLanguage(file.language).firstNotNullOfOrNull { it.getStructureViewBuilder(file) }
}
