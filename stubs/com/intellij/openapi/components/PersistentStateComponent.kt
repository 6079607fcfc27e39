// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.components

/** A service whose state the IDE stores; the stand-in keeps it for the session only. */
interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

/** Where the state of a [PersistentStateComponent] is stored. */
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage>, val category: SettingsCategory)

annotation class Storage(val value: String)

enum class SettingsCategory { CODE }
