// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.util

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.TextWithIcon

/** Extension point `com.intellij.moduleRendererFactory`: the location a go-to popup shows at the right of an item. */
abstract class ModuleRendererFactory {
    open fun handles(element: Any): Boolean = true
    open fun rendersLocationString(): Boolean = false
    abstract fun getModuleTextWithIcon(element: Any): TextWithIcon?

    companion object {
        private val EP_NAME = ExtensionPointName<ModuleRendererFactory>("com.intellij.moduleRendererFactory")

        /** The first factory that handles [element], null when none does. */
        @JvmStatic
        fun findInstance(element: Any): ModuleRendererFactory? = EP_NAME.extensionList.firstOrNull { it.handles(element) }
    }
}
