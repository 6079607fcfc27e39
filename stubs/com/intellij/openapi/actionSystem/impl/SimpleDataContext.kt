// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

/** A data context of the values added to it, falling back to its parent's. */
object SimpleDataContext {
    @JvmStatic
    fun builder(): Builder = Builder()

    class Builder internal constructor() {
        private var parent: DataContext = DataContext.EMPTY_CONTEXT
        private val values = HashMap<String, Any?>()

        fun setParent(parent: DataContext): Builder = apply { this.parent = parent }

        fun <T> add(key: DataKey<T>, value: T?): Builder = apply { values[key.name] = value }

        fun build(): DataContext {
            val parent = parent
            val values = HashMap(values)
            return DataContext { id -> if (id in values) values[id] else parent.getData(id) }
        }
    }
}
