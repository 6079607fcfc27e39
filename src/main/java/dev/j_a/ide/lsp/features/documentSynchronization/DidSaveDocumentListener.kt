/*
 * Reduces each VFS event batch to content-change events and hands them to DidSaveChangeApplier; a
 * batch holding only other kinds of events, such as creations or deletions, yields no applier.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * [AsyncFileListener] that sends `textDocument/didSave` notifications for files whose content changed.
 */
class DidSaveDocumentListener : AsyncFileListener {
    override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
        val relevantEvents = events.filterIsInstance<VFileContentChangeEvent>()
        if (relevantEvents.isEmpty()) return null
        return DidSaveChangeApplier(relevantEvents)
    }
}
