/*
 * Checks a proposed new name against a regular expression and rejects it with a localized message
 * that quotes both the name and the pattern.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.refactoring.rename.api.RenameValidationResult
import com.intellij.refactoring.rename.api.RenameValidator

import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

class LinkedEditingRangeRenameValidator(
    private val namePatternString: String,
) : RenameValidator {

    private val namePattern = namePatternString.toRegex()

    /**
     * The whole name must match the pattern, not just part of it.
     */
    override fun validate(newName: String): RenameValidationResult =
        if (namePattern.matches(newName)) RenameValidationResult.ok()
        else RenameValidationResult.invalid(
            LanguageServerMessageBundle.i18n("linkedRangeRename.invalidNewName", newName, namePatternString)
        )
}
