// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

/** What an action is performed on; the stand-in hands on none. */
interface DataContext {
    companion object {
        @JvmField
        val EMPTY_CONTEXT: DataContext = object : DataContext {}
    }
}
