/*
 * Builds the IDE's caller and callee views from a language server. A named PSI element's offset is
 * turned into an LSP position. The server is asked to prepare a call hierarchy item, or an item
 * the element already carries is reused. That item becomes the root descriptor of a caller or
 * callee tree structure. If the element can't be mapped to a document position, no structure is
 * built; if the server yields no single item, a placeholder structure for an unavailable hierarchy
 * is returned instead.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.ui.PopupHandler
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.features.hierarchy.LazyHierarchyPsiElement
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.j_a.ide.lsp.features.hierarchy.UnavailableHierarchyTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CallHierarchyItemAdapter
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CalleeTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CallerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.hierarchyNodeComparator
import javax.swing.JTree
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

class LanguageServerCallHierarchyBrowser(
    project: Project,
    method: PsiElement,
    private val configuration: LanguageServerConfiguration<*>,
) : CallHierarchyBrowserBase(project, method) {
    /**
     * Read through the configuration's customization on each access rather than stored in the
     * browser.
     */
    private val hierarchy: LanguageServerCallHierarchySupport
        get() = configuration.descriptor.clientCustomization.callHierarchySupport

    /**
     * Only language-server descriptors yield an element; any other descriptor type gives null.
     */
    override fun getElementFromDescriptor(descriptor: HierarchyNodeDescriptor): PsiElement? =
        (descriptor as? LanguageServerHierarchyNodeDescriptor)?.psiElement

    override fun isApplicableElement(element: PsiElement): Boolean = hierarchy.isApplicableElement(element)

    override fun getComparator(): Comparator<NodeDescriptor<*>> = hierarchyNodeComparator(myProject)

    override fun createHierarchyTreeStructure(
        type: String,
        psiElement: PsiElement,
    ): HierarchyTreeStructure? {
        // Each early null here means the element can't be located in a document the server knows:
        // not named, no URI, no document, or no position.
        val namedElement = psiElement as? PsiNamedElement ?: return null
        val psiFile = namedElement.containingFile
        val documentIdentifier = DocumentUri.of(psiFile)?.asIdentifier() ?: return null
        val contextDocument = PsiDocumentManager.getInstance(myProject).getDocument(psiFile) ?: return null
        // The configuration's position encoding does the conversion, so the column matches how the
        // server counts characters.
        val position = configuration.positionEncoding.offsetToPosition(contextDocument, namedElement.textOffset) ?: return null
        // A failed server lookup returns a placeholder structure instead of null, unlike the local
        // lookup failures above.
        val baseDescriptor =
            loadBaseDescriptor(documentIdentifier, position, psiElement)
                ?: return UnavailableHierarchyTreeStructure(psiFile.project, psiElement, hierarchy)
        // Both structures start from the same root descriptor; any type other than caller or
        // callee gives null.
        return when (type) {
            getCallerType() -> CallerTreeStructure(myProject, configuration, hierarchy, baseDescriptor)
            getCalleeType() -> CalleeTreeStructure(myProject, configuration, hierarchy, baseDescriptor)
            else -> null
        }
    }

    /**
     * Both trees share one popup action group, fetched once by its action ID.
     */
    override fun createTrees(type2TreeMap: MutableMap<in String, in JTree>) {
        val actionGroup = ActionManager.getInstance().getAction("CallHierarchyPopupMenu") as ActionGroup
        type2TreeMap.put(getCallerType(), createHierarchyTree(actionGroup))
        type2TreeMap.put(getCalleeType(), createHierarchyTree(actionGroup))
    }

    private fun createHierarchyTree(group: ActionGroup): JTree {
        val tree = createTree(false)
        PopupHandler.installPopupMenu(tree, group, "CallHierarchyViewPopup")
        return tree
    }

    /**
     * Returns a root descriptor for the element, either from an item it carries or by asking the
     * server.
     */
    private fun loadBaseDescriptor(
        documentIdentifier: TextDocumentIdentifier,
        position: Position,
        psiElement: PsiElement,
    ): LanguageServerHierarchyNodeDescriptor? {
        // Elements created from an earlier hierarchy result already carry their item
        (psiElement as? LazyHierarchyPsiElement)
            ?.item
            ?.let { it as? CallHierarchyItemAdapter }
            ?.let { item ->
                return LanguageServerHierarchyNodeDescriptor(
                    myProject,
                    null,
                    true,
                    hierarchy,
                    psiElement,
                    item,
                )
            }
        // Blocks behind a modal progress while the request runs. Only exactly one prepared item is
        // accepted: if the server returns none, or two, singleOrNull gives null and the caller
        // falls back to the placeholder structure. The descriptor is created inside a read action
        // because it takes the PSI element.
        return runWithModalProgressBlocking(myProject, LanguageServerMessageBundle.i18n("hierarchy.call.loadingCallHierarchy")) {
            configuration.sendRequestAsync {
                it.textDocumentService.prepareCallHierarchy(CallHierarchyPrepareParams(documentIdentifier, position))
            }?.singleOrNull()?.let { item ->
                readAction { LanguageServerHierarchyNodeDescriptor(myProject, null, true, hierarchy, psiElement, CallHierarchyItemAdapter(item)) }
            }
        }
    }
}
