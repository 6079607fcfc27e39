/*
 * Builds the root node of a type hierarchy tree from a language server reply. It sends a prepare
 * request for the stored document position, keeps the one item returned, and optionally loads that
 * item's parent first. It then wraps the item in a node descriptor under the parent and links the
 * parent back to it.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.TypeHierarchyItemAdapter

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Loads the base descriptor for the type hierarchy tree.
 *
 * If [loadSuperClasses] is `true`, this will load the base descriptor's parent as well.
 */
internal class BaseDescriptorLoader(
    private val browser: LanguageServerTypeHierarchyBrowser,
    private val loadSuperClasses: Boolean,
    private val documentIdentifier: TextDocumentIdentifier,
    private val position: Position,
    private val psiElement: PsiElement,
) : suspend (CoroutineScope) -> LanguageServerHierarchyNodeDescriptor? {
    override suspend operator fun invoke(scope: CoroutineScope): LanguageServerHierarchyNodeDescriptor? {
        val items =
            browser.configuration.sendRequestAsync(
                PrepareTypeHierarchyRequest(documentIdentifier, position)
            )
        // singleOrNull yields null for an empty list and for two or more items, so an ambiguous
        // position gives no tree at all.
        val item = items?.singleOrNull() ?: return null
        // The parent is fetched before the descriptor is built, because the descriptor constructor
        // takes the parent.
        val parent = if (loadSuperClasses) browser.loadTypeHierarchyParent(item) else null

        val descriptor =
            readAction {
                LanguageServerHierarchyNodeDescriptor(
                    browser.configuration.project,
                    parent,
                    true,
                    browser.hierarchySupport,
                    psiElement,
                    TypeHierarchyItemAdapter(item),
                )
            }
        // This sets the parent's children to just this descriptor, so the parent node shows the
        // base node as its only child.
        parent?.cachedChildren = arrayOf(descriptor)

        return descriptor
    }
}
