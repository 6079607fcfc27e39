// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.extensions

import com.intellij.openapi.components.impl.ComponentManagerImpl

/**
 * An extension point: [name] is the namespace and tag of its extensions in the plugin descriptors,
 * e.g. `com.intellij.vfs.asyncListener` for `<vfs.asyncListener implementation="..."/>` under
 * `<extensions defaultExtensionNs="com.intellij">`.
 */
class ExtensionPointName<T : Any>(val name: String) {
    /** One instance per registered class (`implementation`, `implementationClass` or `instance`), in descriptor order. */
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T>
        get() = ComponentManagerImpl.extensions(name) as List<T>

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
