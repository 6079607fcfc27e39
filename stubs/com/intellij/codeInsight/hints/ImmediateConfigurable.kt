// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints

import javax.swing.JComponent

/** The settings panel of an inlay provider; its options are [Case]s. */
interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent

    /**
     * Empty here; the platform's Case carries a name, id and state.
     */
    class Case
}

/** Hears of a change in a settings panel. */
interface ChangeListener
