// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.structureView

import com.intellij.lang.LanguageStructureViewBuilder
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/** Builds the structure view of a file. */
interface StructureViewBuilder {
    companion object {
        /**
         * Finds the structure view of a file as the IDE does: first the `com.intellij.structureViewBuilder`
         * extensions registered for its file type (`key`), then the structure view factories of its language.
         */
        val PROVIDER: StructureViewBuilderProvider = object : StructureViewBuilderProvider {
            override fun getStructureViewBuilder(fileType: FileType, file: VirtualFile, project: Project): StructureViewBuilder? =
                ComponentManagerImpl.extensions("com.intellij.structureViewBuilder", "key", setOf(fileType.name))
                    .filterIsInstance<StructureViewBuilderProvider>()
                    .firstNotNullOfOrNull { it.getStructureViewBuilder(fileType, file, project) }
                    ?: PsiManager.getInstance(project).findFile(file)?.let { LanguageStructureViewBuilder.getStructureViewBuilder(it) }
        }
    }
}

/** A structure view shown as a tree of its model. */
abstract class TreeBasedStructureViewBuilder : StructureViewBuilder {
    abstract fun createStructureViewModel(editor: Editor?): StructureViewModel
}

/** Gives the structure view of the files of a file type. */
interface StructureViewBuilderProvider {
    fun getStructureViewBuilder(fileType: FileType, file: VirtualFile, project: Project): StructureViewBuilder?
}
