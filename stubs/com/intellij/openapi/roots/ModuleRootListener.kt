// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.roots

/** A change of the project's roots. */
abstract class ModuleRootEvent

interface ModuleRootListener {
    fun beforeRootsChange(event: ModuleRootEvent) {}
    fun rootsChanged(event: ModuleRootEvent) {}
}
