// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInspection

/** How the range of a problem looks, where it differs from its severity's look. */
enum class ProblemHighlightType { LIKE_UNUSED_SYMBOL, LIKE_DEPRECATED }
