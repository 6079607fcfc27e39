// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class BaseProjectDirectories private constructor() {
    companion object {
        /** The folders of the project's files: its base folder. */
        @JvmStatic
        fun Project.getBaseDirectories(): Set<VirtualFile> = setOfNotNull(basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) })
    }
}
