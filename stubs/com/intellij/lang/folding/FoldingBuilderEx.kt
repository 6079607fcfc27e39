// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.folding

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

/** Finds the fold regions of a file; [quick] asks for the ones that can be found at once. */
abstract class FoldingBuilderEx {
    abstract fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor>

    abstract fun getPlaceholderText(node: ASTNode): String?

    abstract fun isCollapsedByDefault(node: ASTNode): Boolean
}
