// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/** Runs [action] and returns its value; on the EDT it runs in the background while the EDT keeps running its tasks. */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    val application = ApplicationManager.getApplication() as ApplicationImpl
    if (!application.isDispatchThread) return runBlocking(block = action)
    // In this stub no dialog is shown and title is ignored. The platform shows a modal progress
    // dialog with that title.
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    application.pumpEdtUntil(result)
    return runBlocking { result.await() }
}
