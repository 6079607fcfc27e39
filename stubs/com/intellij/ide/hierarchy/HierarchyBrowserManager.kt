// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ide.hierarchy

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** The Hierarchy tool window of a project: its settings and the browser it shows. */
@Service(Service.Level.PROJECT)
class HierarchyBrowserManager {
    class State {
        /** Whether the nodes are sorted by name rather than kept in the order they came in. */
        @JvmField
        var SORT_ALPHABETICALLY = false
    }

    val state = State()

    /** The browser the tool window shows, null before one is opened. */
    @Volatile
    var shownBrowser: HierarchyBrowser? = null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): HierarchyBrowserManager = project.getService(HierarchyBrowserManager::class.java)
    }
}
