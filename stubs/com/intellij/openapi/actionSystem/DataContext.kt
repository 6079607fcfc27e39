// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/** What the place of an action offers, by data id. */
fun interface DataContext {
    fun getData(dataId: String): Any?

    companion object {
        /** Offers nothing. */
        @JvmField
        val EMPTY_CONTEXT: DataContext = DataContext { null }
    }
}

class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    companion object {
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

object CommonDataKeys {
    @JvmField
    val PROJECT = DataKey.create<Project>("project")

    @JvmField
    val EDITOR = DataKey.create<Editor>("editor")

    @JvmField
    val VIRTUAL_FILE = DataKey.create<VirtualFile>("virtualFile")

    @JvmField
    val PSI_FILE = DataKey.create<PsiFile>("psi.File")
}
