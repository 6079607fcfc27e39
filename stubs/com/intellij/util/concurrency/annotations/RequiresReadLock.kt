// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.concurrency.annotations

/** Documents that the function needs read access. */
annotation class RequiresReadLock
