// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

object CommonProcessors {
    /** Keeps the first value and stops. */
    open class FindFirstProcessor<T> : Processor<T> {
        var foundValue: T? = null
            private set

        /**
         * Ignores the platform's accept filter and keeps the first value.
         */
        override fun process(t: T): Boolean {
            foundValue = t
            return false
        }
    }
}
