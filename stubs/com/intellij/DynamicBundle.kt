// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/** The texts of the resource bundle [pathToBundle] (a `.properties` file on the class path). */
abstract class DynamicBundle(private val pathToBundle: String) {
    /** The text of [key], with [params] in its `{0}`, `{1}`, ... places when there are any. */
    fun getMessage(key: String, vararg params: Any?): String {
        val text = ResourceBundle.getBundle(pathToBundle, getLocale(), javaClass.classLoader).getString(key)
        return if (params.isEmpty()) text else MessageFormat.format(text, *params)
    }

    companion object {
        /** The UI locale: English. */
        @JvmStatic
        fun getLocale(): Locale = Locale.ENGLISH
    }
}
