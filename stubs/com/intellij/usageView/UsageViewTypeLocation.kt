// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.usageView

import com.intellij.psi.ElementDescriptionLocation

/** The kind of the searched element, as the usages view names it. */
class UsageViewTypeLocation private constructor() : ElementDescriptionLocation() {
    companion object {
        @JvmField
        val INSTANCE = UsageViewTypeLocation()
    }
}
