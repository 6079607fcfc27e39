// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model

/** Gives its value again later, null once the value is gone. */
fun interface Pointer<T> {
    fun dereference(): T?
}
