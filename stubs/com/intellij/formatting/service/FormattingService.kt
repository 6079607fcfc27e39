// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.formatting.service

import com.intellij.lang.ImportOptimizer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** Formats files: `com.intellij.formattingService` extensions, asked in their order. */
interface FormattingService {
    enum class Feature { FORMAT_FRAGMENTS, AD_HOC_FORMATTING, OPTIMIZE_IMPORTS }

    fun getName(): String

    fun getFeatures(): Set<Feature>

    fun canFormat(file: PsiFile): Boolean

    /** The import optimizers that Optimize Imports uses for [file] where this service offers [Feature.OPTIMIZE_IMPORTS]. */
    fun getImportOptimizers(file: PsiFile): Set<ImportOptimizer>

    /** Formats [ranges] of the document of [file] and returns once its text is formatted (or formatting failed). */
    fun formatRanges(file: PsiFile, ranges: List<TextRange>)

    companion object {
        private val EP_NAME = ExtensionPointName<FormattingService>("com.intellij.formattingService")

        /** The first service that formats [file] and offers [feature] (null: any service that formats it). */
        @JvmStatic
        fun find(file: PsiFile, feature: Feature?): FormattingService? =
            EP_NAME.extensionList.firstOrNull { it.canFormat(file) && (feature == null || feature in it.getFeatures()) }
    }
}
