// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Takes part in typing a character: `com.intellij.typedHandler` extensions, asked in their order. */
abstract class TypedHandlerDelegate {
    /**
     * The platform's Result also has DEFAULT; this stub omits it.
     */
    enum class Result { STOP, CONTINUE }

    /** Before the character is inserted: may schedule the completion popup; STOP asks no further handler. */
    open fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result = Result.CONTINUE

    /** After the character is inserted; STOP asks no further handler. */
    open fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result = Result.CONTINUE
}
