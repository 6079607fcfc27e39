// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.refactoring

/** The texts of the IDE's refactorings. */
object RefactoringBundle {
    private val MESSAGES = mapOf("rename.title" to "Rename", "rename.dialog.new.name.label" to "New name:", "command.name.rename" to "Rename")

    @JvmStatic
    fun message(key: String): String = MESSAGES.getValue(key)
}
