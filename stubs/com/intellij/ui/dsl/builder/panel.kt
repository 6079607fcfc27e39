// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel

/** The rows of a panel; the stand-in's panels have none. */
interface Panel

/** A panel with the rows [init] adds. */
fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { object : Panel {}.init() }
