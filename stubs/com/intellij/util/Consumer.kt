// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}
