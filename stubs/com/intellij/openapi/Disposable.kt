// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi

/** Something that releases resources once; [com.intellij.openapi.util.Disposer] disposes its children first. */
fun interface Disposable {
    fun dispose()
}
