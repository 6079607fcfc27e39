// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.folding

import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

/** The `com.intellij.lang.foldingBuilder` extensions. */
object LanguageFolding : LanguageExtension<FoldingBuilderEx>("com.intellij.lang.foldingBuilder") {
    /** The fold regions [builder] finds in [root], as the editor's folding pass asks for them (read access, off the EDT). */
    fun buildFoldingDescriptors(builder: FoldingBuilderEx?, root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor> =
        builder?.buildFoldRegions(root, document, quick) ?: emptyArray()
}
