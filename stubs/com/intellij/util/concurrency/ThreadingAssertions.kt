// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager

/** Each check throws IllegalStateException when the current thread breaks the application's threading model. */
object ThreadingAssertions {
    private val application get() = ApplicationManager.getApplication()

    @JvmStatic
    fun assertEventDispatchThread() = check(application.isDispatchThread) { "Access is allowed from the EDT only" }

    @JvmStatic
    fun assertBackgroundThread() = check(!application.isDispatchThread) { "Access from the EDT is not allowed" }

    @JvmStatic
    fun assertReadAccess() = check(application.isReadAccessAllowed) { "Read access is allowed from inside read actions only" }

    @JvmStatic
    fun assertNoReadAccess() = check(!application.isReadAccessAllowed) { "Must not be called inside a read action" }

    @JvmStatic
    fun assertWriteAccess() = check(application.isWriteAccessAllowed) { "Write access is allowed inside write actions only" }
}
