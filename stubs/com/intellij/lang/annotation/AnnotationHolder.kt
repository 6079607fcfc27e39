// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import java.util.concurrent.CopyOnWriteArrayList

/** Where an annotator puts its annotations on a file. */
interface AnnotationHolder {
    fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder

    /** An annotation without a message: it only colours its range. */
    fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder
}

/** One annotation being built; each call changes this builder, [create] puts the annotation on the file. */
interface AnnotationBuilder {
    fun range(range: TextRange): AnnotationBuilder
    fun tooltip(tooltip: String): AnnotationBuilder
    fun highlightType(highlightType: ProblemHighlightType): AnnotationBuilder
    fun enforcedTextAttributes(enforcedAttributes: TextAttributes): AnnotationBuilder
    fun textAttributes(key: TextAttributesKey): AnnotationBuilder
    fun withFix(fix: IntentionAction): AnnotationBuilder
    fun create()
}

/** Keeps the annotations created on [file]; one without a range covers the whole file. */
internal class AnnotationHolderImpl(private val file: PsiFile) : AnnotationHolder {
    val annotations = CopyOnWriteArrayList<Annotation>()

    override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = Builder(severity, message)
    override fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder = Builder(severity, null)

    private inner class Builder(private val severity: HighlightSeverity, private val message: String?) : AnnotationBuilder {
        private var range: TextRange? = null
        private var tooltip: String? = null
        private var highlightType: ProblemHighlightType? = null
        private val fixes = ArrayList<IntentionAction>()
        private var textAttributes: TextAttributesKey? = null

        override fun range(range: TextRange) = apply { this.range = range }
        override fun tooltip(tooltip: String) = apply { this.tooltip = tooltip }
        override fun highlightType(highlightType: ProblemHighlightType) = apply { this.highlightType = highlightType }
        // Dropped in this stub, unlike the IDE, which paints these attributes.
        override fun enforcedTextAttributes(enforcedAttributes: TextAttributes) = this
        override fun withFix(fix: IntentionAction) = apply { fixes += fix }
        override fun textAttributes(key: TextAttributesKey) = apply { textAttributes = key }

        override fun create() {
            annotations += Annotation(severity, message, range ?: file.textRange, tooltip, highlightType, fixes.toList(), textAttributes)
        }
    }
}
