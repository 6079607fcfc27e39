// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

/** The windows of the open projects. */
class WindowManager private constructor() {
    /**
     * This is never null in this stub, but the platform gives null for a project without a window.
     */
    fun getStatusBar(project: Project): StatusBar? = project.getService(ProjectStatusBar::class.java)

    companion object {
        private val INSTANCE = WindowManager()

        @JvmStatic
        fun getInstance(): WindowManager = INSTANCE
    }
}
