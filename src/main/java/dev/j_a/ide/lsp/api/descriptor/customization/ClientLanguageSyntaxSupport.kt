package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement

/**
 * What the elements of a server's files are, for navigation: the element at an offset, its name and kind. By default an
 * element is a word (identifier) of the text, as in files the IDE does not parse.
 */
open class ClientLanguageSyntaxSupport {
    private val words = ClientWordSelectionSupport()

    /** The name of the element at [offset] of [file]: the word there, empty where there is none. */
    open fun findElementName(file: PsiFile, offset: Int, document: Document): String =
        words.expandToWord(document, offset, file)?.let(document::getText).orEmpty()

    /** The range, in offsets of the file, of the element at [offsetInElement] of [element]: the word there, null where there is none. */
    open fun findElementRange(element: PsiElement, offsetInElement: Int): TextRange? {
        val file = element.containingFile
        val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return null
        return words.expandToWord(document, element.textRange.startOffset + offsetInElement, file)
    }

    /** The element naming what is declared at [range] of [file]: the word at its start, null where there is none. */
    open fun findNameIdentifierElement(file: PsiFile, range: TextRange): PsiElement? {
        val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return null
        val word = words.expandToWord(document, range.startOffset, file) ?: return null
        return NamedLanguageServerFakePsiElement(file, word, document.getText(word))
    }

    /** The element naming what is at [offsetInContext] of [contextFile]: the word there, null where there is none. */
    open fun findNameIdentifierElement(contextFile: PsiFile, offsetInContext: Int): PsiElement? =
        findNameIdentifierElement(contextFile, TextRange(offsetInContext, offsetInContext))

    /** The name of the definition [element] stands for. */
    open fun findElementDefinitionName(element: PsiElement): String = (element as? PsiNamedElement)?.name ?: element.text

    /** The kind of [element] as the user reads it, e.g. `class`; null where it is not known, as for words. */
    open fun elementTypeDisplayName(element: PsiElement): String? = null

    /** Whether [element] is a definition by itself, so that it declares a symbol as a whole; a word is not. */
    open fun isDefinition(element: PsiElement): Boolean = false
}
