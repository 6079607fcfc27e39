// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.concurrency.annotations

/** Documents that the function runs on the EDT. */
annotation class RequiresEdt
