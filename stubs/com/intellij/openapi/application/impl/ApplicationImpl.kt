// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlinx.coroutines.Job

/** The application of [Application]; [exit] ends it. */
class ApplicationImpl : ComponentManagerImpl(null), Application {
    private val lock = ReentrantReadWriteLock()
    private val edtQueue = LinkedBlockingQueue<Runnable>()
    private val edt = thread(name = "EDT", isDaemon = true) {
        try {
            while (true) runLogged(edtQueue.take())
        } catch (_: InterruptedException) {
        }
    }
    private val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "Pooled thread").apply { isDaemon = true } }

    override val isDispatchThread: Boolean get() = Thread.currentThread() === edt
    override val isReadAccessAllowed: Boolean get() = isDispatchThread || lock.readHoldCount > 0 || lock.isWriteLockedByCurrentThread
    override val isWriteAccessAllowed: Boolean get() = lock.isWriteLockedByCurrentThread
    override val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"

    override fun invokeLater(runnable: Runnable) {
        edtQueue.add(runnable)
    }

    /**
     * Ignores the state and queues the runnable at once, whereas the platform holds it back until
     * that modality allows it.
     */
    override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

    override fun invokeAndWait(runnable: Runnable) = onEdt { runnable.run() }

    /** Runs [action] on the EDT and returns its value or throws its exception. */
    fun <T> onEdt(action: () -> T): T {
        if (isDispatchThread) return action()
        val task = FutureTask(action)
        edtQueue.add(task)
        try {
            return task.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** On the EDT, runs its queued tasks until [job] completes (a modal progress keeps the UI alive). */
    fun pumpEdtUntil(job: Job) {
        job.invokeOnCompletion { edtQueue.add {} }
        while (!job.isCompleted) runLogged(edtQueue.take())
    }

    override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit { runLogged(action) }

    override fun <T> runReadAction(computation: () -> T): T =
        if (isReadAccessAllowed) computation() else lock.readLock().withLock(computation)

    override fun <T> runWriteAction(computation: () -> T): T {
        check(isWriteAccessAllowed || lock.readHoldCount == 0) { "A write action cannot start inside a read action" }
        return onEdt { lock.writeLock().withLock(computation) }
    }

    private fun runLogged(runnable: Runnable) {
        try {
            runnable.run()
        } catch (t: Throwable) {
            LOG.error("Task $runnable failed", t)
        }
    }

    override fun exit() {
        startDisposal()
        Disposer.dispose(this)
        ApplicationManager.exited(this)
    }

    override fun dispose() {
        super.dispose()
        pool.shutdownNow()
        edt.interrupt()
    }

    override fun toString(): String = "Application"

    private companion object {
        val LOG = Logger.getInstance(ApplicationImpl::class.java)
    }
}
