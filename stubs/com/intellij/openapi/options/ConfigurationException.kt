// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.options

/** Settings or input that cannot be applied, and why ([message]). */
open class ConfigurationException(message: String?) : Exception(message) {
    /** The message is HTML; the stand-in prints it as it is. */
    fun withHtmlMessage(): ConfigurationException = this
}
