// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** Which declarative hint providers the user switched on or off, by provider id. */
@Service
class DeclarativeInlayHintsSettings {
    /**
     * Kept in memory only, unlike the platform's settings, which persist across restarts.
     */
    private val enabled = ConcurrentHashMap<String, Boolean>()

    /** Null for a provider the user never switched. */
    fun isProviderEnabled(providerId: String): Boolean? = enabled[providerId]

    fun setProviderEnabled(providerId: String, isEnabled: Boolean) {
        enabled[providerId] = isEnabled
    }

    companion object {
        @JvmStatic
        fun getInstance(): DeclarativeInlayHintsSettings = service()
    }
}
