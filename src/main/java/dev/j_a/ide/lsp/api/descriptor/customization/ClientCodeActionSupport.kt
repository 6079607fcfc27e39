package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** How the IDE asks a server for code actions. */
open class ClientCodeActionSupport {
    /** The range sent with `textDocument/codeAction` for the caret at [offset]: the caret itself. */
    open fun codeActionRequestRange(document: Document, offset: Int, file: PsiFile): TextRange = TextRange(offset, offset)
}
