// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui.awt

import java.awt.event.MouseEvent

/** A point on the screen, here where [event] happened. */
class RelativePoint(val event: MouseEvent)
