/*
 * Tree node for one language server hierarchy item: navigation opens the item's file at its range
 * start, and update asks the support adapter to render the label and icon. A node without an item
 * can't navigate and keeps an empty label.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import dev.j_a.ide.lsp.api.uri.DocumentUri

import java.awt.Color

class LanguageServerHierarchyNodeDescriptor(
    project: Project,
    parentDescriptor: HierarchyNodeDescriptor?,
    isBase: Boolean,
    private val adapter: LanguageServerHierarchySupport,
    psiElement: PsiElement,
    val item: LanguageServerHierarchyItem?
) : HierarchyNodeDescriptor(project, parentDescriptor, psiElement, isBase), Navigatable {

    override fun canNavigate(): Boolean {
        return item != null
    }

    /**
     * Does nothing when there is no item or the item's URI does not resolve to a local file.
     */
    override fun navigate(requestFocus: Boolean) {
        val safeItem = item ?: return
        val file = DocumentUri.of(safeItem.uri).findLocalFile() ?: return
        // The item's start line and character are passed unchanged as the line and column of the
        // editor position.
        val descriptor = OpenFileDescriptor(project, file, safeItem.range.start.line, safeItem.range.start.character)
        descriptor.navigate(requestFocus)
    }

    /**
     * Rebuilds the label from scratch each time and reports whether the label or the cut-marking
     * color changed, so the tree knows to repaint.
     */
    override fun update(): Boolean {
        val oldText = myHighlightedText
        // A fresh appearance is created so the previous one stays intact for the change
        // comparison.
        myHighlightedText = CompositeAppearance()
        item?.let {
            adapter.updateAppearance(it, myHighlightedText, psiElement)
        }
        var newColor: Color? = null
        // Elements cut to the clipboard are tinted with the cut color; otherwise the color is
        // cleared to null.
        if (CopyPasteManager.getInstance().isCutElement(element)) {
            newColor = CopyPasteManager.getCutColor()
        }
        val changes = !Comparing.equal(oldText, myHighlightedText) or !Comparing.equal(newColor, myColor)
        // The icon is taken from whatever the adapter put into the appearance.
        setIcon(myHighlightedText.icon)
        myColor = newColor
        return changes
    }

}
