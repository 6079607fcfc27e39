// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.navigationToolbar

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.LanguageStructureViewBuilder
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiNamedElement

/** The navigation bar of a project. */
class NavBarModel(private val project: Project) {
    /**
     * The items of the bar for the caret of [editor]: the file, then, where a [StructureAwareNavBarModelExtension]
     * accepts it, the path through the file's structure view (of its language) to the model's element at the caret.
     * Needs read access.
     */
    fun update(editor: Editor): List<String> {
        val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return emptyList()
        val extension = EP_NAME.extensionList.filterIsInstance<StructureAwareNavBarModelExtension>().firstOrNull { it.isAcceptableLanguage(file) }
        val builder = LanguageStructureViewBuilder.getStructureViewBuilder(file) as? TreeBasedStructureViewBuilder
        if (extension == null || builder == null) return listOf(file.name)
        val model = builder.createStructureViewModel(editor)
        val path = pathTo(model.root, model.currentEditorElement) ?: listOf(model.root)
        return path.map { extension.getPresentableText(it.value) ?: (it.value as? PsiNamedElement)?.name ?: it.presentation.presentableText }
    }

    private fun pathTo(element: StructureViewTreeElement, value: Any?): List<StructureViewTreeElement>? =
        if (element.value == value) listOf(element)
        else element.children.filterIsInstance<StructureViewTreeElement>().firstNotNullOfOrNull { pathTo(it, value) }?.let { listOf(element) + it }

    private companion object {
        val EP_NAME = ExtensionPointName<Any>("com.intellij.navbar")
    }
}
