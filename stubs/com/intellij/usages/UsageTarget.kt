// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.usages

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** What the usages are searched of. */
interface UsageTarget

/** Extension point `com.intellij.usageTargetProvider`: what Find Usages searches at the caret of an editor. */
interface UsageTargetProvider {
    fun getTargets(editor: Editor, file: PsiFile): Array<UsageTarget>?
}
