// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.ui

import java.awt.Dimension

/** A size in pixels (the stand-in does not scale). */
class JBDimension(width: Int, height: Int) : Dimension(width, height)
