package dev.j_a.ide.lsp.progress

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportRawProgress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the work-done progress of a server as background tasks of [project], one per token, from `begin`
 * to `end`. When the user cancels a task, [onCancel] is told its token. All methods return at once.
 */
class BackgroundTaskProgressManager(
    private val project: Project,
    private val onCancel: (token: Either<String, Int>) -> Unit,
) {
    /**
     * job is lateinit because the job's own body refers to this progress.
     */
    private class Progress(val updates: Channel<Pair<String?, Int?>>) {
        lateinit var job: Job
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    /** A server announces [token]; its task is shown from `begin` on, which also takes tokens never created. */
    fun create(token: Either<String, Int>) {}

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        // The channel is unlimited, so trySend only fails once end has closed it.
        val progress = Progress(Channel(Channel.UNLIMITED))
        // The begin message is queued first, so it is the first one shown.
        progress.updates.trySend(message to percentage)
        // The job starts lazily so it is registered in progresses before it runs; its catch block
        // relies on that registration.
        progress.job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                withBackgroundProgress(project, title, cancellable) {
                    reportRawProgress { reporter ->
                        for ((text, percent) in progress.updates) {
                            // A percentage of 50 becomes a fraction of 0.5.
                            reporter.fraction(percent?.let { it / 100.0 })
                            reporter.text(text)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // still registered: the task was cancelled by the user, not by end, cancel or shutdown
                if (progresses.remove(token, progress)) onCancel(token)
                throw e
            }
        }
        // A begin reusing a live token cancels the old task. That task is no longer registered, so
        // onCancel is not called for it.
        progresses.put(token, progress)?.job?.cancel()
        progress.job.start()
    }

    /** Changes the text and percentage of the task; its cancellability stays as it began. */
    fun update(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        // An update for an unknown or ended token is dropped.
        progresses[token]?.updates?.trySend(message to percentage)
    }

    fun end(token: Either<String, Int>, message: String?) {
        progresses.remove(token)?.updates?.close()
    }

    /** Closes the task of a request the IDE cancelled itself. */
    fun cancel(token: Either<String, Int>) {
        // The task is removed before it is cancelled, so its catch block does not call onCancel.
        progresses.remove(token)?.job?.cancel()
    }

    /** Closes every task. */
    fun shutdown() {
        // The tasks are cleared before the scope is cancelled, so no task reports a user cancel.
        progresses.clear()
        scope.cancel()
    }
}
