// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorComponent
import com.intellij.psi.PsiDocumentManager
import java.awt.Component

/** What the components of the IDE offer to the actions performed in them. */
class DataManager private constructor() {
    /** An editor's component offers its project, the editor, its file and the file's PSI; other components nothing. */
    fun getDataContext(component: Component?): DataContext {
        // Components other than an editor's give an empty context here; the platform also asks
        // their parent components.
        val editor = (component as? EditorComponent)?.editor ?: return DataContext.EMPTY_CONTEXT
        return DataContext { id ->
            when (id) {
                CommonDataKeys.PROJECT.name -> editor.project
                CommonDataKeys.EDITOR.name -> editor
                CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
                CommonDataKeys.PSI_FILE.name -> editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
                else -> null
            }
        }
    }

    companion object {
        private val INSTANCE = DataManager()

        @JvmStatic
        fun getInstance(): DataManager = INSTANCE
    }
}
