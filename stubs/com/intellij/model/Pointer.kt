// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model

/** Finds a value again later (e.g. in another read action): null once it is gone. */
fun interface Pointer<T> {
    fun dereference(): T?

    companion object {
        /** A pointer that holds [value] itself. */
        @JvmStatic
        fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }
    }
}
