// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

/** An identity key for user data. */
class Key<T>(private val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}
