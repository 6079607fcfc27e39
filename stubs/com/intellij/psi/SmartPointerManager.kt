// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi

import com.intellij.model.Pointer
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange

/** Points at an element across edits: [element] is null once it is gone. */
interface SmartPsiElementPointer<E : PsiElement> : Pointer<E> {
    val element: E?
    val project: Project

    /** The element's range now, null once it is gone. */
    val range: Segment?
    val psiRange: Segment? get() = range

    override fun dereference(): E? = element
}

/** A range of a file that follows the edits of its document. */
interface SmartPsiFileRange : SmartPsiElementPointer<PsiFile>

@Service(Service.Level.PROJECT)
class SmartPointerManager(private val project: Project) {
    fun createSmartPsiFileRangePointer(file: PsiFile, range: TextRange): SmartPsiFileRange =
        FileRangePointer(project, file, file.fileDocument.createRangeMarker(range))

    companion object {
        @JvmStatic
        fun getInstance(project: Project): SmartPointerManager = project.getService(SmartPointerManager::class.java)
    }
}

private class FileRangePointer(override val project: Project, private val file: PsiFile, private val marker: RangeMarker) : SmartPsiFileRange {
    override val element: PsiFile? get() = file.takeIf { it.isValid && marker.isValid }
    override val range: Segment? get() = marker.takeIf { element != null }?.textRange
}
