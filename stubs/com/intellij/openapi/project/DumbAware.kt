// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.project

/** Marks a part that works while indexes are being built; the stand-in has no indexes. */
interface DumbAware
