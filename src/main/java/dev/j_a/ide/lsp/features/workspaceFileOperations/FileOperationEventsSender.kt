/*
 * Wraps a batch of matched file-operation events so it can be launched later as a coroutine task.
 * When invoked, it queues a request through the configuration and passes the server, configuration
 * and events to sendEvents.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CoroutineScope

internal class FileOperationEventsSender<E>(
  private val configuration: LanguageServerConfiguration<*>,
  private val sendEvents: suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<E>) -> Unit,
  private val matchingEvents: List<E>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // sendEvents runs inside the callback, with whichever server instance sendRequestAsync
    // supplies.
    configuration.sendRequestAsync { server ->
      sendEvents(server, configuration, matchingEvents)
    }
  }
}
