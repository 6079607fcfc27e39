// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The IDE's icons; each is known by its name, which is what the stand-in shows of it. */
object AllIcons {
    object Nodes {
        val EmptyNode: Icon = NamedIcon("EmptyNode")
        val Module: Icon = NamedIcon("Module")
        val Package: Icon = NamedIcon("Package")
        val Class: Icon = NamedIcon("Class")
        val Interface: Icon = NamedIcon("Interface")
        val Enum: Icon = NamedIcon("Enum")
        val Method: Icon = NamedIcon("Method")
        val Function: Icon = NamedIcon("Function")
        val Property: Icon = NamedIcon("Property")
        val Field: Icon = NamedIcon("Field")
        val Variable: Icon = NamedIcon("Variable")
        val Constant: Icon = NamedIcon("Constant")
        val Parameter: Icon = NamedIcon("Parameter")
        val ErrorIntroduction: Icon = NamedIcon("ErrorIntroduction")
    }

    object FileTypes {
        val Text: Icon = NamedIcon("Text")
        val Json: Icon = NamedIcon("Json")
    }

    object Actions {
        val Suspend: Icon = NamedIcon("Suspend")
    }

    object General {
        val Error: Icon = NamedIcon("Error")
        val InspectionsOK: Icon = NamedIcon("InspectionsOK")
    }

    object Process {
        val Step_1: Icon = NamedIcon("Step_1")
    }
}

private class NamedIcon(private val name: String) : Icon {
    /**
     * Painting draws nothing in this stub, so each icon shows up only as its 16-pixel-square box,
     * unlike the platform's icons, which paint their images.
     */
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16
    override fun toString(): String = name
}
