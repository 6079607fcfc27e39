// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

fun interface Condition<T> {
    fun value(t: T): Boolean
}
