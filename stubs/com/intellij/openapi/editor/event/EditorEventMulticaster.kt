// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable

/** Passes on the events of every document to its listeners. */
interface EditorEventMulticaster {
    /** [listener] hears every document until [parentDisposable] is disposed. */
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
}
