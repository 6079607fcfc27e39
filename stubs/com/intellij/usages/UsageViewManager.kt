// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.usages

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** The usages views of a project: the one of the last search is selected. */
@Service(Service.Level.PROJECT)
class UsageViewManager {
    @Volatile
    var selectedUsageView: UsageView? = null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): UsageViewManager = project.getService(UsageViewManager::class.java)
    }
}

/** A usages view: its [title] and its entries, each usage once as `path line:column usage type`, in the order of files and offsets. */
class UsageView(val title: String, val entries: List<String>)
