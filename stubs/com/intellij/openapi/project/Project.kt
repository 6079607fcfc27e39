// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager

/** A project: a name and a base folder. */
interface Project : Disposable, ComponentManager {
    val name: String
    val basePath: String?
    val isDisposed: Boolean
    /**
     * Always false here; the platform's default project gives true.
     */
    val isDefault: Boolean get() = false
    val isInitialized: Boolean
}
