// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi.codeStyle

import com.intellij.formatting.service.FormattingService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** Reformat Code. */
class CodeStyleManager private constructor(private val project: Project) {
    /**
     * Formats [ranges] of [file] with the first formatting service that formats the file (and, for less than the
     * whole file, formats fragments); returns once the text is formatted. Not on the EDT.
     */
    fun reformatText(file: PsiFile, ranges: Collection<TextRange>) {
        val whole = ranges.singleOrNull() == file.textRange
        FormattingService.find(file, if (whole) null else FormattingService.Feature.FORMAT_FRAGMENTS)?.formatRanges(file, ranges.toList())
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CodeStyleManager = CodeStyleManager(project)
    }
}
