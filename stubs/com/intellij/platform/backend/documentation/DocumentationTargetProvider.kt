// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.documentation

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/** Finds what the IDE shows documentation for at an offset of a file; called in a read action. */
interface DocumentationTargetProvider {
    fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget>

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<DocumentationTargetProvider>("com.intellij.platform.backend.documentation.targetProvider")
    }
}
