package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import javax.swing.Icon

/** How the IDE navigates with a server: where it asks for definitions and how it shows the targets. */
open class ClientNavigationSupport {
    /** The icon of a target in [file]: the icon of the file. */
    open fun fileIcon(project: Project, file: VirtualFile): Icon? = PsiManager.getInstance(project).findFile(file)?.getIcon(0)

    /** Whether the text at [offsetInElement] of [element] refers to the definition the server reports there. */
    open fun isImplicitReferencesEnabled(element: PsiElement, offsetInElement: Int): Boolean = true

    /** Whether the text at [offsetInElement] of [element] may declare a symbol, one the server reports no definition for. */
    open fun isDefinitionSymbolCandidate(element: PsiElement, offsetInElement: Int): Boolean = true
}
