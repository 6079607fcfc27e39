// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.ui

import javax.swing.JPanel

/** A settings panel built with the UI DSL. */
class DialogPanel : JPanel()
