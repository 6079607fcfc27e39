// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide

import com.intellij.openapi.project.Project

/** Prints the address it would open in the browser. */
object BrowserUtil {
    /**
     * Opens nothing, unlike the platform, which opens the address in a browser.
     */
    @JvmStatic
    fun browse(url: String, project: Project?) = println("[browser] $url")
}
