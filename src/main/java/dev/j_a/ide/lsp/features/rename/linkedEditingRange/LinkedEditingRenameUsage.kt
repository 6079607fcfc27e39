/*
 * Marks one linked range in a file as a modifiable text occurrence that the rename replaces.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.model.Pointer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.api.PsiModifiableRenameUsage

data class LinkedEditingRenameUsage(
    override val file: PsiFile,
    override val range: TextRange,
) : PsiModifiableRenameUsage {

    /**
     * Each linked range counts as a plain usage, never the declaration.
     */
    override val declaration: Boolean = false

    override fun createPointer(): Pointer<out PsiModifiableRenameUsage> = Pointer.hardPointer(this)
}
