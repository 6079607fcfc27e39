// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

/** The update or performing of an action, from the [place] it was chosen in, on what [dataContext] offers. */
class AnActionEvent(val dataContext: DataContext, val place: String, val presentation: Presentation = Presentation()) {
    val project get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}
