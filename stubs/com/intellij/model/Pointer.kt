// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager

/** Finds a value again later (e.g. in another read action): null once it is gone. */
fun interface Pointer<T> {
    fun dereference(): T?

    companion object {
        /** A pointer that holds [value] itself. */
        @JvmStatic
        fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }

        /** A pointer to [range] of [file] that follows the edits of its document: [restore] makes the value from them again. */
        @JvmStatic
        fun <T> fileRangePointer(file: PsiFile, range: TextRange, restore: (PsiFile, TextRange) -> T?): Pointer<T> {
            val pointer = SmartPointerManager.getInstance(file.project).createSmartPsiFileRangePointer(file, range)
            return Pointer { pointer.range?.let { restore(file, TextRange.create(it)) } }
        }
    }
}
