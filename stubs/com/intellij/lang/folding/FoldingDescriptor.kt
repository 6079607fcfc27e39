// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.folding

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange

/** Regions that fold and unfold together. */
class FoldingGroup private constructor()

/** A fold region of [element]: its [range], the text shown while folded, and whether it starts folded (null: the builder says). */
class FoldingDescriptor(
    val element: ASTNode,
    val range: TextRange,
    val group: FoldingGroup?,
    val placeholderText: String,
    val collapsedByDefault: Boolean?,
    val dependencies: Set<Any>,
)
