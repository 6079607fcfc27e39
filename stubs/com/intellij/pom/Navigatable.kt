// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.pom

/** Something the IDE can navigate to. */
interface Navigatable {
    fun navigate(requestFocus: Boolean)
    fun canNavigate(): Boolean
    fun canNavigateToSource(): Boolean = canNavigate()
}
