// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.navigation

import com.intellij.platform.backend.presentation.TargetPresentation

/** A place the IDE can navigate to, as a list of targets shows it. */
interface NavigationTarget {
    fun computePresentation(): TargetPresentation
    fun navigationRequest(): NavigationRequest?
}
