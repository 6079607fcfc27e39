// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

/** The rows of a panel. */
interface Panel {
    fun row(label: String = "", init: Row.() -> Unit): Row
}

/** A row of a panel: its cells, each holding a component, and a comment below it. */
interface Row {
    fun <T : JComponent> cell(component: T): Cell<T>
    fun rowComment(comment: String): Row
}

/** A cell of a row: its component with its label; the stand-in does not lay out, focus or align. */
interface Cell<T : JComponent> {
    fun applyToComponent(task: T.() -> Unit): Cell<T>
    fun focused(): Cell<T>
    fun label(label: String): Cell<T>
    fun align(align: AlignX): Cell<T>
}

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

/** A panel with the rows [init] adds; the components of their cells are its children. */
fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { PanelBuilder(it).init() }

private class PanelBuilder(private val panel: DialogPanel) : Panel, Row {
    /**
     * Row labels and comments are dropped here; the platform shows them with the row.
     */
    override fun row(label: String, init: Row.() -> Unit): Row = apply(init)

    override fun <T : JComponent> cell(component: T): Cell<T> {
        panel.add(component)
        return object : Cell<T> {
            override fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
            override fun focused(): Cell<T> = this
            override fun label(label: String): Cell<T> = this
            override fun align(align: AlignX): Cell<T> = this
        }
    }

    override fun rowComment(comment: String): Row = this
}
