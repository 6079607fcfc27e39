// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext

/** One way to rename what is at the caret, named [getPresentableText] where the user chooses among several. */
interface Renamer {
    fun getPresentableText(): String

    /** Asks for the new name and renames; called on the EDT. */
    fun performRename()
}

/** Extension point `com.intellij.renamerFactory`: the renamers of what a data context holds. */
interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>
}
