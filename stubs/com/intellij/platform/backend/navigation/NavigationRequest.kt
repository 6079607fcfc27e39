// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.navigation

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** Where a navigation goes; the IDE carries it out. */
class NavigationRequest private constructor(private val descriptor: OpenFileDescriptor) {
    /** Opens the file in an editor at the place. */
    fun navigate(requestFocus: Boolean) = descriptor.navigate(requestFocus)

    companion object {
        /** To [offset] of [file]; [elementRange] is the range of the element there. */
        @JvmStatic
        fun sourceNavigationRequest(project: Project, file: VirtualFile, offset: Int, elementRange: TextRange?): NavigationRequest =
            NavigationRequest(OpenFileDescriptor(project, file, offset))
    }
}
