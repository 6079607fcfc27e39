// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

import java.util.concurrent.atomic.AtomicLong

class SimpleModificationTracker {
    private val count = AtomicLong()
    val modificationCount: Long get() = count.get()
    fun incModificationCount() {
        count.incrementAndGet()
    }
}
