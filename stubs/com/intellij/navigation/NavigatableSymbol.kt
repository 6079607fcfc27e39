// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.navigation

import com.intellij.model.Symbol
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.navigation.NavigationTarget

/** A symbol that says where the IDE navigates to it. */
interface NavigatableSymbol : Symbol {
    fun getNavigationTargets(project: Project): Collection<NavigationTarget>
}
