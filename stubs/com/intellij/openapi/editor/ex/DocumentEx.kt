// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document

interface DocumentEx : Document {
    /** The number of changes made to the document so far. */
    val modificationSequence: Int
}
