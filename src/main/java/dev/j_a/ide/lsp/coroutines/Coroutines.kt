package dev.j_a.ide.lsp.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.job

/**
 * Runs [action] once, on the completing thread, when this scope's job completes or is cancelled.
 */
fun CoroutineScope.onComplete(action: () -> Unit): DisposableHandle =
    coroutineContext.job.invokeOnCompletion { action() }
