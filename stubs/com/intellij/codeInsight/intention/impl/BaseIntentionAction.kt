// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction

/** An intention whose text is empty unless set. */
abstract class BaseIntentionAction : IntentionAction {
    private var actionText: String = ""

    fun setText(text: String) {
        actionText = text
    }

    override fun getText(): String = actionText

    override fun startInWriteAction(): Boolean = true
}
