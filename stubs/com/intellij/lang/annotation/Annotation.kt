// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange

/** What an annotator put on a range of a file, with the quick fixes it offers there. */
class Annotation(
    val severity: HighlightSeverity,
    val message: String?,
    val range: TextRange,
    val tooltip: String?,
    val highlightType: ProblemHighlightType?,
    val quickFixes: List<IntentionAction>,
    val textAttributes: TextAttributesKey? = null,
)
