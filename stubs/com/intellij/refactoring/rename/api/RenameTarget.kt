// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.refactoring.rename.api

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

/** Something the IDE renames, from [targetName] to the name the user enters, if its [validator] accepts it. */
interface RenameTarget {
    fun createPointer(): Pointer<out RenameTarget>
    val targetName: String
    fun presentation(): TargetPresentation
    fun validator(): RenameValidator
}

/** Checks a new name. */
fun interface RenameValidator {
    fun validate(newName: String): RenameValidationResult

    companion object {
        /** Accepts every name. */
        @JvmStatic
        fun empty(): RenameValidator = RenameValidator { RenameValidationResult.ok() }
    }
}

/** Whether a name is valid; [message] tells why not. */
class RenameValidationResult private constructor(val message: String?) {
    val isValid: Boolean get() = message == null

    companion object {
        @JvmStatic
        fun ok(): RenameValidationResult = RenameValidationResult(null)

        @JvmStatic
        fun invalid(message: String): RenameValidationResult = RenameValidationResult(message)
    }
}
