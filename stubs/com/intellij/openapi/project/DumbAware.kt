// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.project

/** Marks an extension that works while the IDE indexes. */
interface DumbAware
