// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.navigation.actions

import com.intellij.lang.LanguageCodeInsightActionHandler
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

/** Go to Super at the caret: performed by the first `com.intellij.codeInsight.gotoSuper` handler of the file's language that is valid there. */
class GotoSuperAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
        HANDLERS.allForLanguage(file.language).firstOrNull { it.isValidFor(editor, file) }?.invoke(project, editor, file)
    }

    private companion object {
        val HANDLERS = LanguageExtension<LanguageCodeInsightActionHandler>("com.intellij.codeInsight.gotoSuper")
    }
}
