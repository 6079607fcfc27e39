/*
 * Shows a type hierarchy for a PSI element by asking the element's language server rather than
 * local code analysis. Building a tree structure first resolves a base node descriptor: it reuses
 * an item already held by a lazy element, or else loads it from the server under a modal progress
 * dialog. Supertype views then get SupertypesTreeStructure, while subtype and full type views get
 * SubtypesTreeStructure. The full type view also asks for the chain of single supertypes above the
 * base, which loadTypeHierarchyParent builds one server request per level. Behaviour that varies
 * by language is delegated to the configuration's typeHierarchySupport.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.features.hierarchy.LazyHierarchyPsiElement
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.j_a.ide.lsp.features.hierarchy.UnavailableHierarchyTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.hierarchyNodeComparator
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SubtypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SupertypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.TypeHierarchyItemAdapter
import java.util.Comparator
import javax.swing.JPanel
import javax.swing.JTree
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TypeHierarchyItem

class LanguageServerTypeHierarchyBrowser(
    project: Project,
    element: PsiElement,
    val configuration: LanguageServerConfiguration<*>,
) : TypeHierarchyBrowserBase(project, element) {

    internal lateinit var hierarchySupport: LanguageServerTypeHierarchySupport

    init {
        hierarchySupport = configuration.descriptor.clientCustomization.typeHierarchySupport
        // The base is set only after hierarchySupport is assigned, because the overrides used
        // while setting it (such as isApplicableElement) read that field.
        setHierarchyBase(element)
    }

    /**
     * Descriptors of any other class yield null.
     */
    override fun getElementFromDescriptor(descriptor: HierarchyNodeDescriptor): PsiElement? =
        (descriptor as? LanguageServerHierarchyNodeDescriptor)?.psiElement

    override fun isApplicableElement(element: PsiElement): Boolean =
        hierarchySupport.isApplicableElement(element)

    override fun createLegendPanel(): JPanel? = null

    override fun getComparator(): Comparator<NodeDescriptor<*>> = hierarchyNodeComparator(myProject)

    /**
     * The initialization check means a call that arrives before the init block has assigned
     * hierarchySupport returns false instead of throwing.
     */
    override fun isInterface(psiElement: PsiElement): Boolean =
        ::hierarchySupport.isInitialized && hierarchySupport.isInterface(psiElement)

    override fun canBeDeleted(psiElement: PsiElement?): Boolean =
        psiElement != null && hierarchySupport.canBeDeleted(psiElement)

    /**
     * Falls back from the server-specific qualified name to the element's simple name, then to its
     * raw source text.
     */
    override fun getQualifiedName(psiElement: PsiElement): String =
        hierarchySupport.getQualifiedName(psiElement)
            ?: (psiElement as? PsiNamedElement)?.name
            ?: psiElement.text

    override fun createTrees(trees: MutableMap<in String, in JTree>) {
        createTreeAndSetupCommonActions(trees, "TypeHierarchyPopupMenu")
    }

    /**
     * Returns null for unnamed elements, for elements with no document, or when the offset can't
     * be turned into a position. It returns an "unavailable" structure when no base descriptor
     * could be loaded.
     */
    public override fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure? {
        if (psiElement !is PsiNamedElement) {
            return null
        }
        val containingFile = psiElement.containingFile
        val document = PsiDocumentManager.getInstance(myProject).getDocument(containingFile) ?: return null
        val position = configuration.positionEncoding.offsetToPosition(document, psiElement.textOffset) ?: return null
        val baseDescriptor = loadBaseDescriptor(
            psiFile = containingFile,
            position = position,
            psiElement = psiElement,
            loadSuperClasses = type == getTypeHierarchyType()
        ) ?: return UnavailableHierarchyTreeStructure(
            project = containingFile.project,
            psiElement = psiElement,
            hierarchySupport = hierarchySupport,
        )
        return when (type) {
            getSupertypesHierarchyType() -> SupertypesTreeStructure(
                project = myProject,
                serverConfiguration = configuration,
                adapter = hierarchySupport,
                baseNodeDescriptor = baseDescriptor,
            )

            // The full type view reuses the subtypes tree; it differs only in that its base was
            // loaded with loadSuperClasses set.
            getSubtypesHierarchyType(), getTypeHierarchyType() -> SubtypesTreeStructure(
                project = myProject,
                serverConfiguration = configuration,
                adapter = hierarchySupport,
                baseNodeDescriptor = baseDescriptor,
            )

            else -> null
        }
    }

    /**
     * Elements that already carry a TypeHierarchyItemAdapter become a base descriptor with no
     * server round trip. Any other element is resolved by BaseDescriptorLoader while a modal
     * progress dialog blocks the caller.
     */
    private fun loadBaseDescriptor(
        psiFile: PsiFile,
        position: Position,
        psiElement: PsiElement,
        loadSuperClasses: Boolean,
    ): LanguageServerHierarchyNodeDescriptor? {
        if (psiElement is LazyHierarchyPsiElement) {
            (psiElement.item as? TypeHierarchyItemAdapter)?.let { item ->
                return LanguageServerHierarchyNodeDescriptor(
                    project = myProject,
                    parentDescriptor = null,
                    isBase = true,
                    adapter = hierarchySupport,
                    psiElement = psiElement,
                    item = item,
                )
            }
        }
        // A file without a document URI cannot be addressed in a server request, so no descriptor
        // is produced.
        val documentUri = DocumentUri.of(psiFile) ?: return null
        val documentIdentifier = documentUri.asIdentifier()
        return runWithModalProgressBlocking(
            myProject,
            LanguageServerMessageBundle.i18n("hierarchy.type.loadingTypeHierarchy"),
            BaseDescriptorLoader(
                this,
                loadSuperClasses,
                documentIdentifier,
                position,
                psiElement,
            ),
        )
    }

    // Walks up the superclass chain, then builds the descriptors from the topmost type down; each
    // becomes the cached child of the one above it.
    internal suspend fun loadTypeHierarchyParent(item: TypeHierarchyItem): HierarchyNodeDescriptor? {
        // Example: if C extends B and B extends A, superClasses is [B, A]. Reversed, A is built
        // first with no parent, then B with parent A, and B is set as A's cached child. B is
        // returned.
        var lastChild: HierarchyNodeDescriptor? = null
        val superClasses = mutableListOf<TypeHierarchyItem>()
        var superClass = loadSuperclass(item)
        while (superClass != null) {
            superClasses += superClass
            superClass = loadSuperclass(superClass)
        }

        for (type in superClasses.asReversed()) {
            val classAdapter = TypeHierarchyItemAdapter(type)
            // The descriptor and its fake PSI element are built inside a read action, since this
            // code runs in a suspend function.
            val descriptor = readAction {
                LanguageServerHierarchyNodeDescriptor(
                    project = myProject,
                    parentDescriptor = lastChild,
                    isBase = false,
                    adapter = hierarchySupport,
                    psiElement = classAdapter.createFakePsiElement(myProject, configuration),
                    item = classAdapter,
                )
            }
            // Each type is linked as the only cached child of the one above it, so the chain
            // grows downward from the topmost loaded type.
            lastChild?.setCachedChildren(arrayOf(descriptor))
            lastChild = descriptor
        }
        // Returns the descriptor of the nearest supertype, or null when the item has no single
        // supertype.
        return lastChild
    }

    /**
     * Gives null when the server returns no result, an empty list or more than one supertype, so
     * the chain stops at the first type with several supertypes.
     */
    private suspend fun loadSuperclass(item: TypeHierarchyItem): TypeHierarchyItem? {
        val supertypes = configuration.sendRequestAsync(TypeHierarchySupertypesRequest(item))
        return supertypes?.singleOrNull()
    }
}
