package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import dev.j_a.ide.lsp.api.LanguageServerSupport

/** The registered [LanguageServerSupport]s (application service); removing a support stops its servers. */
interface LanguageServerSupportRegistry : Disposable {
    /** Registers [languageServerSupport] until its plugin scope ends. */
    fun register(languageServerSupport: LanguageServerSupport)

    /**
     * Unregisters [languageServerSupport]; the servers it started are stopped.
     */
    fun remove(languageServerSupport: LanguageServerSupport)

    companion object {
        // One registry per application, looked up as its service.
        @JvmStatic
        fun getInstance(): LanguageServerSupportRegistry =
            ApplicationManager.getApplication().getService(LanguageServerSupportRegistry::class.java)
    }
}
