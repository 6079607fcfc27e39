// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color

object VfsPresentationUtil {
    /** The colour of the file's scope; the stand-in configures no file colours. */
    @JvmStatic
    fun getFileBackgroundColor(project: Project, file: VirtualFile): Color? = null
}
