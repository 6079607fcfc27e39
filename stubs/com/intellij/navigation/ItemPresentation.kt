// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.navigation

import javax.swing.Icon

/** How a list shows an item: its text, its location after it and its icon. */
interface ItemPresentation {
    fun getPresentableText(): String?
    fun getLocationString(): String? = null
    fun getIcon(unused: Boolean): Icon?
}
