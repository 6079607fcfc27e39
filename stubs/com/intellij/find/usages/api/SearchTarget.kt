// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.find.usages.api

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

/** What Find Usages searches the usages of: a symbol, presented as [presentation], searched by its [usageHandler]. */
interface SearchTarget {
    fun createPointer(): Pointer<out SearchTarget>
    fun presentation(): TargetPresentation
    val usageHandler: UsageHandler
}

/** How the usages of a target are searched and titled. */
interface UsageHandler {
    /** The title of the usages view. */
    fun getSearchString(options: UsageOptions): String
}

/** What a search includes; the stand-in searches all usages in the project. */
class UsageOptions
