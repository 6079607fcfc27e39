// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.refactoring.ui

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import javax.swing.JPanel

/** The field of a new name: it holds the first of [names] until the user types another. */
class NameSuggestionsField(names: Array<String>, project: Project?, fileType: FileType) : JPanel() {
    private val listeners = ArrayList<DataChanged>()

    var enteredName: String = names.firstOrNull().orEmpty()
        private set

    fun addDataChangedListener(listener: DataChanged) {
        listeners += listener
    }

    /** The user types [name] into the field. */
    internal fun type(name: String) {
        enteredName = name
        listeners.forEach { it.dataChanged() }
    }

    fun interface DataChanged {
        fun dataChanged()
    }
}
