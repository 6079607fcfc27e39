/*
 * Holds a symbol whose linked-editing ranges came from a language server, keeping the file URI,
 * configuration id and ranges response that the usage searcher later resolves. Its validator comes
 * from the response's optional word pattern.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.rename.api.RenameValidator

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.LinkedEditingRanges

data class LinkedEditingRangeTarget(
    override val targetName: String,
    val sourceFileUri: DocumentUri,
    val sourceFileOffset: Int,
    val configurationId: LanguageServerConfigurationId,
    val linkedRangesResponse: LinkedEditingRanges,
) : RenameTarget, Symbol {

    /**
     * Built once on first use; a response without a word pattern falls back to the platform's
     * empty validator.
     */
    private val ruleValidator: RenameValidator by lazy {
        linkedRangesResponse.wordPattern?.let { wordPattern ->
            LinkedEditingRangeRenameValidator(wordPattern)
        } ?: RenameValidator.empty()
    }

    override fun createPointer(): Pointer<LinkedEditingRangeTarget> = Pointer.hardPointer(this)

    override fun presentation(): TargetPresentation = TargetPresentation.builder(targetName).presentation()

    override fun validator(): RenameValidator = ruleValidator
}
