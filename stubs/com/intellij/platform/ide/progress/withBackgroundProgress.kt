// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.ProgressTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Runs [action] as a background task with [title]: the task is printed when it starts and ends (no cancel button is shown). */
suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
    println("[progress] $title")
    try {
        return withContext(ProgressTitle(title)) { coroutineScope(action) }
    } finally {
        println("[progress] $title: done")
    }
}
