// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.indexing

/** Restricts an index search to some files. */
abstract class IdFilter
