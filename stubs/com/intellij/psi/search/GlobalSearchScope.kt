// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A scope of files of [project]. */
abstract class GlobalSearchScope(val project: Project?) : SearchScope() {
    companion object {
        /** The files in the project's folder. */
        @JvmStatic
        fun projectScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
            // Only files under the project's base path; the IDE scopes the project by its content
            // roots.
            override fun contains(file: VirtualFile): Boolean = project.basePath?.let { file.path.startsWith("$it/") } == true
            override fun toString(): String = "Project scope of $project"
        }
    }
}
