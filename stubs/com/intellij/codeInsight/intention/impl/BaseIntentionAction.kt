// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction

/** An intention whose text is its family name unless set. */
abstract class BaseIntentionAction : IntentionAction {
    private var actionText: String? = null

    fun setText(text: String) {
        actionText = text
    }

    override fun getText(): String = actionText ?: getFamilyName()

    override fun startInWriteAction(): Boolean = true
}
