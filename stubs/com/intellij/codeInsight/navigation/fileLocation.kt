// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.TextWithIcon

/** Where [file] lies: its folder, named from the project's folder when it is inside it, else its path. */
fun fileLocation(project: Project, file: VirtualFile): TextWithIcon? {
    val folder = file.parent?.path ?: return null
    val base = project.basePath
    return TextWithIcon(if (base != null && (folder == base || folder.startsWith("$base/"))) project.name + folder.removePrefix(base) else folder, null)
}
