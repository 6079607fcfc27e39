package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** Hears of the servers of a project starting, failing and stopping (project topic). */
interface LanguageServerManagerListener {
    /** A server is ready; [startAttempt] is 1 for a first start and higher for a start after a failure. */
    fun serverStarted(configuration: LanguageServerConfiguration<*>, startAttempt: Int) {
        // Attempt 2 and higher goes to serverRestarted, so overriding only
        // serverStarted(configuration) misses restarts; 0 or below counts as a first start.
        if (startAttempt > 1) serverRestarted(configuration) else serverStarted(configuration)
    }

    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    /** A server is ready again after a failed start or a crash. */
    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    /** A server was shut down. */
    fun serverStopped(descriptor: LanguageServerDescriptor<*>) {
        // By default this also calls serverTerminated, so listeners overriding only that still
        // hear of stops; an override drops that call unless it calls super.
        serverTerminated(descriptor)
    }

    fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {}

    /** A server ended unexpectedly. */
    fun serverCrashed(descriptor: LanguageServerDescriptor<*>) {}

    /** A start failed; [failedStartAttempts] counts this one. */
    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, failedStartAttempts: Int, error: Throwable) {}

    /** A server failed too often and is not started again. */
    fun tooManyStartAttempts(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        @JvmStatic
        val TOPIC: Topic<LanguageServerManagerListener> =
            Topic.create("dev.j_a.lsp.languageServerManagerListener", LanguageServerManagerListener::class.java)
    }
}
