// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model

/** Something the user can navigate to, find usages of or rename, that need not be PSI. */
interface Symbol {
    fun createPointer(): Pointer<out Symbol>
}
