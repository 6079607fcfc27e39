// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.progress

/** The progress of long work; nothing cancels work in the stand-in. */
abstract class ProgressManager {
    companion object {
        /** Throws when the work of the calling thread was cancelled; it never is here. */
        @JvmStatic
        fun checkCanceled() {}
    }
}
