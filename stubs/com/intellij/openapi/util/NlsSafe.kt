// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

/** Marks a string that needs no translation. */
annotation class NlsSafe
