package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** Where the parameter info of a server's signature help shows. */
open class ClientSignatureHelpSupport {
    /** The offset of [file] where the hint for the caret at [offset] shows. */
    open fun findHintOffset(file: PsiFile, editor: Editor, offset: Int): Int = offset

    /** The range of [file] that the hint for the caret at [offset] belongs to. */
    open fun findHintElementRange(file: PsiFile, editor: Editor, offset: Int): TextRange = TextRange(offset, offset)
}
