package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.HintColorKind
import com.intellij.codeInsight.hints.declarative.HintFontSize
import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.HintMarginPadding

/**
 * Plain default look, used for hints that need no special styling.
 */
private val HintFormatDefault = HintFormat.default

/**
 * Parameter hints render slightly smaller than editor text, without background and with padding
 * only.
 */
private val HintFormatParameter = HintFormat(
    colorKind = HintColorKind.TextWithoutBackground,
    fontSize = HintFontSize.ABitSmallerThanInEditor,
    horizontalMarginPadding = HintMarginPadding.OnlyPadding,
)
