// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi.search

import com.intellij.openapi.vfs.VirtualFile

/** The files a search looks at. */
abstract class SearchScope {
    abstract fun contains(file: VirtualFile): Boolean
}
