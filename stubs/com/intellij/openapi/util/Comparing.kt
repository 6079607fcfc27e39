// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

object Comparing {
    /** Whether [o1] and [o2] are both null or equal. */
    @JvmStatic
    fun equal(o1: Any?, o2: Any?): Boolean = o1 == o2
}
