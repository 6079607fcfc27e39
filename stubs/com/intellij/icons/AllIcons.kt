// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The IDE's icons, each a blank icon known by its name. */
object AllIcons {
    object Nodes {
        val Class: Icon = NamedIcon("Class")
        val Interface: Icon = NamedIcon("Interface")
        val Enum: Icon = NamedIcon("Enum")
        val Method: Icon = NamedIcon("Method")
        val Function: Icon = NamedIcon("Function")
        val Field: Icon = NamedIcon("Field")
        val Property: Icon = NamedIcon("Property")
        val Variable: Icon = NamedIcon("Variable")
        val Constant: Icon = NamedIcon("Constant")
        val Package: Icon = NamedIcon("Package")
        val EmptyNode: Icon = NamedIcon("EmptyNode")
    }

    private class NamedIcon(private val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth(): Int = 16
        override fun getIconHeight(): Int = 16
        override fun toString(): String = name
    }
}
