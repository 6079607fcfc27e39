// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.application

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.BuildNumber
import com.intellij.util.ThrowableRunnable
import java.util.concurrent.Future
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The application: one UI thread (the EDT), pooled threads, and one read/write lock. The EDT has read
 * access; write actions run on the EDT under the write lock; other threads read under the read lock.
 */
interface Application : ComponentManager {
    val isDispatchThread: Boolean
    val isReadAccessAllowed: Boolean
    val isWriteAccessAllowed: Boolean

    /** True once [exit] has begun. */
    val isDisposed: Boolean

    /** True when the system property `idea.is.unit.test` is `true`. */
    val isUnitTestMode: Boolean

    fun invokeLater(runnable: Runnable)
    fun invokeLater(runnable: Runnable, state: ModalityState)

    /** Runs [runnable] on the EDT and waits for it. */
    fun invokeAndWait(runnable: Runnable)
    fun executeOnPooledThread(action: Runnable): Future<*>
    fun <T> runReadAction(computation: () -> T): T

    /** Runs [computation] on the EDT under the write lock; not allowed inside a read action of another thread. */
    fun <T> runWriteAction(computation: () -> T): T

    /** Closes the open projects, disposes the services and stops the threads. */
    fun exit()
}

object ApplicationManager {
    @Volatile
    private var application: ApplicationImpl? = null

    /** The application, started from the plugin descriptors on first use. */
    @JvmStatic
    fun getApplication(): Application = application ?: synchronized(this) { application ?: ApplicationImpl().also { application = it } }

    internal fun exited(app: Application) = synchronized(this) { if (application === app) application = null }
}

/** Modal dialogs are not modelled: every state runs at once. */
class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()

        @JvmStatic
        fun any(): ModalityState = ANY

        @JvmStatic
        fun defaultModalityState(): ModalityState = ANY
    }
}

class ApplicationInfo private constructor() {
    /**
     * Fixed name and build, unlike the platform, which reports the running IDE's.
     */
    val versionName: String = "Stand-in IDE"
    val build: BuildNumber = BuildNumber(251)

    companion object {
        private val INSTANCE = ApplicationInfo()

        @JvmStatic
        fun getInstance(): ApplicationInfo = INSTANCE
    }
}

object WriteAction {
    @JvmStatic
    fun <E : Throwable> run(action: ThrowableRunnable<E>) = ApplicationManager.getApplication().runWriteAction { action.run() }
}

object ReadAction {
    @JvmStatic
    fun <E : Throwable> run(action: ThrowableRunnable<E>) = ApplicationManager.getApplication().runReadAction { action.run() }
}

/** Runs on the EDT; already on the EDT it runs without a dispatch. */
private object EdtDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !ApplicationManager.getApplication().isDispatchThread
    override fun dispatch(context: CoroutineContext, block: Runnable) = ApplicationManager.getApplication().invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(runnable)

fun <T> runWriteAction(runnable: () -> T): T = ApplicationManager.getApplication().runWriteAction(runnable)

/**
 * Holds the read lock until done; the platform's readAction is cancelled and restarted when a
 * write action waits.
 */
suspend fun <T> readAction(action: () -> T): T = runReadAction(action)

suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { runWriteAction(action) }
