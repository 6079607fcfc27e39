// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class Alarm private constructor() {
    /** The thread a request runs on. */
    enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }
}

/** Runs [task] [delay] ms after the last request; requests within the delay coalesce. Disposal cancels it for good. */
class SingleAlarm(
    private val task: Runnable,
    private val delay: Int,
    parentDisposable: Disposable?,
    private val threadToUse: Alarm.ThreadToUse,
) : Disposable {
    private var pending: ScheduledFuture<*>? = null
    private var disposed = false

    init {
        parentDisposable?.let { Disposer.register(it, this) }
    }

    @Synchronized
    fun cancelAndRequest() {
        if (disposed) return
        pending?.cancel(false)
        pending = scheduler.schedule({
            val application = ApplicationManager.getApplication()
            if (threadToUse == Alarm.ThreadToUse.SWING_THREAD) application.invokeLater(::runUnlessDisposed) else application.executeOnPooledThread(::runUnlessDisposed)
        }, delay.toLong(), TimeUnit.MILLISECONDS)
    }

    private fun runUnlessDisposed() {
        if (!synchronized(this) { disposed }) task.run()
    }

    @Synchronized
    override fun dispose() {
        disposed = true
        pending?.cancel(false)
    }

    private companion object {
        val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "Alarm").apply { isDaemon = true } }
    }
}
