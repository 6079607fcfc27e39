/*
 * Records one server-reported usage as a file range plus flags, and can rebuild itself from a
 * pointer that tracks that range.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.usages.api.PsiUsage
import com.intellij.model.Pointer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.usages.impl.rules.UsageType

/** [PsiUsage] located by a language server. **/
internal data class LanguageServerPsiUsage(
    override val file: PsiFile,
    override val range: TextRange,
    override val declaration: Boolean,
    override val usageType: UsageType?,
) : PsiUsage {

    override fun createPointer(): Pointer<LanguageServerPsiUsage> {
        // Copying the properties into locals lets the restore lambda capture plain values; the
        // restored usage gets the pointer's current file and range but keeps the original
        // declaration flag and usage type.
        val declaration = declaration
        val usageType = usageType
        return Pointer.fileRangePointer(file, range) { file: PsiFile, range: TextRange ->
            LanguageServerPsiUsage(file, range, declaration, usageType)
        }
    }
}
