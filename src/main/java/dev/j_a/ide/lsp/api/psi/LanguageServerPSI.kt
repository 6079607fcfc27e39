package dev.j_a.ide.lsp.api.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.Range

/** How the features see the PSI of a server's files. */
object LanguageServerPSI {
    /**
     * Whether [file] is one element that holds all its text, as a file the IDE does not parse (plain text): the
     * PSI-based features have nothing to work with there, so the server's answers are used directly.
     */
    fun isSingleElementFile(file: PsiFile?): Boolean {
        // A file without children is not a single-element file.
        val child = file?.firstChild ?: return false
        // One child with no children of its own holds the whole text as one leaf.
        return child === file.lastChild && child.firstChild == null
    }

    /** Whether [element] lies in a file the IDE parsed into elements. */
    fun isRealPsiFile(element: PsiElement): Boolean = !isSingleElementFile(element.containingFile)

    /** The element at [range] of the document [uri] (in [positionEncoding]), null when the file is not found or not in [scope]. */
    fun resolveToNamedElement(project: Project, uri: String, range: Range, positionEncoding: PositionEncoding, scope: SearchScope): PsiElement? {
        val documentUri = DocumentUri.of(uri)
        // A URI with no local file, or a file outside [scope], gives null before any PSI is looked
        // up.
        if (documentUri.findLocalFile()?.let(scope::contains) != true) return null
        return NamedLanguageServerFakePsiElement.of(project, positionEncoding, documentUri, range)
    }
}
