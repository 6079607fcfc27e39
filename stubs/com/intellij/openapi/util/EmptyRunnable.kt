// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

/** A runnable that does nothing. */
class EmptyRunnable private constructor() : Runnable {
    override fun run() {}

    companion object {
        private val INSTANCE = EmptyRunnable()

        @JvmStatic
        fun getInstance(): Runnable = INSTANCE
    }
}
