// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.completion

import com.intellij.openapi.util.Key

abstract class BaseCompletionService {
    companion object {
        /** Set on a file to keep word completion out of it; the stand-in has no word completion. */
        @JvmField
        val FORBID_WORD_COMPLETION: Key<Boolean> = Key.create("FORBID_WORD_COMPLETION")
    }
}
