// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.declarative

/** How a declarative hint looks; the stand-in shows no fonts or colours, so it only keeps the choice. */
data class HintFormat(val colorKind: HintColorKind, val fontSize: HintFontSize, val horizontalMarginPadding: HintMarginPadding) {
    companion object {
        val default = HintFormat(HintColorKind.Default, HintFontSize.AsInEditor, HintMarginPadding.MarginAndSmallerPadding)
    }
}

enum class HintColorKind { Default, TextWithoutBackground }

enum class HintFontSize { AsInEditor, ABitSmallerThanInEditor }

enum class HintMarginPadding { OnlyPadding, MarginAndSmallerPadding }
