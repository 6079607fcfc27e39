// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** A scope whose job is a child of this scope's job, with [context] added; cancelling it leaves the parent running. */
fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
    val parent = coroutineContext[Job]
    return CoroutineScope(coroutineContext + context + (if (supervisor) SupervisorJob(parent) else Job(parent)) + CoroutineName(name))
}
