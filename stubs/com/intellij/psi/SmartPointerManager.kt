// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange

/** A range of a file that follows the edits of its document. */
class SmartPsiFileRange internal constructor(val project: Project, private val file: PsiFile, private val marker: RangeMarker?) {
    /** The file, null once it is gone. */
    val element: PsiFile? get() = file.takeIf { it.isValid }

    /** The range now, null once its text is gone. */
    val psiRange: Segment? get() = marker?.takeIf { it.isValid && file.isValid }?.textRange
}

@Service(Service.Level.PROJECT)
class SmartPointerManager(private val project: Project) {
    fun createSmartPsiFileRangePointer(file: PsiFile, range: TextRange): SmartPsiFileRange =
        SmartPsiFileRange(project, file, PsiDocumentManager.getInstance(project).getDocument(file)?.createRangeMarker(range))

    companion object {
        @JvmStatic
        fun getInstance(project: Project): SmartPointerManager = project.getService(SmartPointerManager::class.java)
    }
}
