// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model

/** Something the IDE can find, show and navigate to. */
interface Symbol {
    fun createPointer(): Pointer<out Symbol>
}
