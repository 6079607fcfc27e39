package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Hears of diagnostics a server pushes (project topic); every listener gets the first call before any gets the second. */
interface LanguageServerPushDiagnosticsListener {
    /**
     * Update state here; afterReceivedPushDiagnostics can rely on every listener having seen these
     * diagnostics.
     */
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) {}

    companion object {
        @JvmStatic
        val TOPIC: Topic<LanguageServerPushDiagnosticsListener> =
            Topic.create("dev.j_a.lsp.pushDiagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
