// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.ui.list

import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.platform.backend.presentation.TargetPresentation

object TargetPopup {
    /** A popup of [items], each shown as its [presentation]; choosing one hands it to [processor]. */
    @JvmStatic
    fun <T> buildTargetPopup(items: List<T>, presentation: (T) -> TargetPresentation, processor: (T) -> Unit): IPopupChooserBuilder<T> =
        IPopupChooserBuilder(items, { presentation(it).toString() }, processor)
}
