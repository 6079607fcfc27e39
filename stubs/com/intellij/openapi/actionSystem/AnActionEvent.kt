// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

/** The performing of an action, from the [place] it was chosen in. */
class AnActionEvent(val dataContext: DataContext, val place: String)
