// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

/** What the patterns of one match share; nothing is shared in the stand-in. */
class ProcessingContext
