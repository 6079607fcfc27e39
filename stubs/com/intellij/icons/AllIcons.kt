// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The platform's icons, each known by its path (printed as such). */
object AllIcons {
    object Actions {
        @JvmField val Suspend: Icon = NamedIcon("Actions.Suspend")
    }

    object FileTypes {
        @JvmField val Json: Icon = NamedIcon("FileTypes.Json")
    }

    object General {
        @JvmField val Error: Icon = NamedIcon("General.Error")
        @JvmField val InspectionsOK: Icon = NamedIcon("General.InspectionsOK")
    }

    object Process {
        @JvmField val Step_1: Icon = NamedIcon("Process.Step_1")
    }
}

private class NamedIcon(private val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16
    override fun toString(): String = name
}
