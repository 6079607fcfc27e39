// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij

import java.util.Locale

abstract class DynamicBundle {
    companion object {
        /** The UI locale: English. */
        @JvmStatic
        fun getLocale(): Locale = Locale.ENGLISH
    }
}
