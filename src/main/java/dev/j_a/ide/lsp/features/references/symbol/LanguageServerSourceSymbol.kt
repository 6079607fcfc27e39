package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.SmartPointerManager
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * The symbol declared at a range of a source document, [symbolTypeName] its kind where known. Its usages are searched
 * where the server reports no definition for it.
 */
data class LanguageServerSourceSymbol(
    override val project: Project,
    override val configurationId: LanguageServerConfigurationId,
    override val documentUri: DocumentUri,
    override val documentTextRange: TextRange,
    override val symbolText: String,
    val symbolTypeName: String?,
) : LanguageServerSymbol {
    /** The pointer follows the edits of the document; it gives nothing once the file or the range is gone. */
    override fun createPointer(): Pointer<out LanguageServerSourceSymbol> {
        // With no PSI file for the URI, the pointer always dereferences to null.
        val file = documentUri.findPsiFile(project) ?: return Pointer { null }
        val range = SmartPointerManager.getInstance(project).createSmartPsiFileRangePointer(file, documentTextRange)
        // Each dereference returns a copy holding the range's current offsets; every other field
        // stays as it was at creation.
        return Pointer { range.psiRange?.let { copy(documentTextRange = TextRange.create(it)) } }
    }
}
