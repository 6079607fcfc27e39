package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile

/** The hover documentation of a server: what it is asked for and how its target is named. */
open class ClientDocumentationSupport {
    /** How the element `[startOffset, endOffset)` of [file], with [elementText], is named in the documentation popup. */
    open fun getTargetElementPresentation(file: PsiFile, elementText: String, startOffset: Int, endOffset: Int): TargetPresentation =
        TargetPresentation.builder(elementText).presentation()

    /** The offset whose position is sent with `textDocument/hover` for the element `[startOffset, endOffset)`. */
    open fun getDocumentationTargetRequestOffset(startOffset: Int, endOffset: Int): Int = startOffset
}
