// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.messages.Topic
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/** Hears documents being saved; published on the application bus. */
interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        val TOPIC = Topic("Document load, save and reload events", FileDocumentManagerListener::class.java)
    }
}

/**
 * One document per file, loaded from its content (line breaks as `\n`). A document counts as unsaved from its
 * first edit until it is saved; edits need write access. The documents are heard by the editor multicaster.
 */
class FileDocumentManager private constructor() {
    private val documents = HashMap<VirtualFile, Document>()
    private val files = IdentityHashMap<Document, VirtualFile>()
    private val unsaved = ConcurrentHashMap.newKeySet<Document>()

    private val tracker = object : DocumentListener {
        override fun beforeDocumentChange(event: DocumentEvent) = ThreadingAssertions.assertWriteAccess()
        override fun documentChanged(event: DocumentEvent) {
            unsaved.add(event.document)
        }
    }

    fun getDocument(file: VirtualFile): Document? = synchronized(this) {
        // Binary files get a document here too; the platform gives none for them.
        documents[file] ?: if (file.isDirectory || !file.isValid) null else {
            DocumentImpl(loadText(file), file.isWritable).also {
                it.addDocumentListener(tracker)
                it.addDocumentListener(EditorFactory.Multicaster)
                documents[file] = it
                files[it] = file
            }
        }
    }

    fun getFile(document: Document): VirtualFile? = synchronized(this) { files[document] }

    fun isDocumentUnsaved(document: Document): Boolean = document in unsaved

    /**
     * Writes an unsaved document to its file in a write action: `beforeDocumentSaving` on the application bus,
     * then a content change announced to the file listeners.
     */
    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        ApplicationManager.getApplication().runWriteAction {
            if (isDocumentUnsaved(document)) {
                ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
                unsaved.remove(document)
                // Always UTF-8 with `\n` line breaks, unlike the platform, which keeps each file's
                // charset and line separator.
                file.write(this, document.text.toByteArray(Charsets.UTF_8))
            }
        }
    }

    fun saveAllDocuments() = unsaved.forEach(::saveDocument)

    /** Called when [file]'s content was written by [requestor]: its document, if loaded, takes the new content. */
    internal fun contentChanged(file: VirtualFile, requestor: Any?) {
        if (requestor === this) return
        val document = synchronized(this) { documents[file] } ?: return
        document.setText(loadText(file))
        unsaved.remove(document)
    }

    private fun loadText(file: VirtualFile) = String(file.contentsToByteArray(), Charsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n')

    companion object {
        private val INSTANCE = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = INSTANCE
    }
}
