// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.navigation

/** A contributor of Go to Class, which also gives the qualified names of its items. */
interface GotoClassContributor : ChooseByNameContributor {
    fun getQualifiedName(item: NavigationItem): String?
    fun getQualifiedNameSeparator(): String?
}
