// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Logging through java.util.logging. */
class Logger private constructor(private val delegate: java.util.logging.Logger) {
    val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

    fun debug(message: String) = delegate.log(Level.FINE, message)
    fun debug(message: String, t: Throwable?) = delegate.log(Level.FINE, message, t)
    fun info(message: String) = delegate.log(Level.INFO, message)
    fun warn(message: String) = delegate.log(Level.WARNING, message)
    fun warn(message: String, t: Throwable?) = delegate.log(Level.WARNING, message, t)
    fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
    fun error(message: String) = delegate.log(Level.SEVERE, message)
    fun error(message: String, t: Throwable?) = delegate.log(Level.SEVERE, message, t)
    fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)
    fun warnInProduction(t: Throwable) = warn(t)

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

        @JvmStatic
        fun getInstance(cl: Class<*>): Logger = getInstance(cl.name)
    }
}
