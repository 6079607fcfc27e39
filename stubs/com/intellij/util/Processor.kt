// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

/** Takes the values of a search one by one; false stops the search. */
fun interface Processor<T> {
    fun process(t: T): Boolean
}
