package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** What a word of a file is, for the features that work on the word at an offset. */
open class ClientWordSelectionSupport {
    /** The range of the identifier at [offset] (or just before it) of [document], null where there is none. */
    open fun expandToWord(document: Document, offset: Int, contextFile: PsiFile?): TextRange? {
        val text = document.charsSequence
        // Out-of-range offsets are clamped, so a negative or past-the-end offset still gives a
        // valid scan.
        var start = offset.coerceIn(0, text.length)
        var end = start
        // Scanning back lets a caret just after a word find that word, so `foo|` gives `foo`. A
        // caret between spaces gives null.
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
