/*
 * Declares an application-level topic that announces each newly registered language server support
 * to its subscribers.
 */
package dev.j_a.ide.lsp.impl.registry

import com.intellij.util.messages.Topic

import dev.j_a.ide.lsp.api.LanguageServerSupport

interface LanguageServerSupportRegistryListener {

    fun languageServerSupportAdded(serverSupport: LanguageServerSupport)

    companion object {
        // TO_DIRECT_CHILDREN also delivers application-level publications to the message buses
        // directly below the application bus.
        @Topic.AppLevel
        @JvmStatic
        val TOPIC: Topic<LanguageServerSupportRegistryListener> =  Topic.create(
            "dev.j_a.lsp.serverSupportRegistryListener",
            LanguageServerSupportRegistryListener::class.java,
            Topic.BroadcastDirection.TO_DIRECT_CHILDREN
        )
    }
}
