// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

/** Hears files opened in and closed from the editors of a project. */
interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        val FILE_EDITOR_MANAGER = Topic("file editor events", FileEditorManagerListener::class.java)
    }
}

/**
 * The open editors of a project, one per file, changed on the EDT. Opening and closing a file publish
 * [FileEditorManagerListener] events on the project bus; the file counts as closed when `fileClosed` arrives.
 */
@Service(Service.Level.PROJECT)
class FileEditorManager(val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, EditorImpl>()

    val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

    /** The editor opened last. */
    var selectedTextEditor: Editor? = null
        private set

    fun isFileOpen(file: VirtualFile): Boolean = synchronized(editors) { file in editors }

    /** The open editors. */
    internal val allEditors: List<Editor> get() = synchronized(editors) { editors.values.toList() }

    /**
     * The platform's openFile returns the file's editors as an array; this gives only the text
     * editor, or null.
     */
    fun openFile(file: VirtualFile, focusEditor: Boolean): Editor? = openTextEditor(OpenFileDescriptor(project, file), focusEditor)

    /** Opens (or selects) the editor of the descriptor's file and puts the caret where it says; null for a folder. */
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? = onEdt {
        // focusEditor is ignored; no focus moves.
        val file = descriptor.file
        val opened = synchronized(editors) { editors[file] }
        val editor = opened ?: EditorImpl(project, file, FileDocumentManager.getInstance().getDocument(file) ?: return@onEdt null)
        descriptor.offsetIn(editor.document)?.let { editor.moveToOffset(it) }
        selectedTextEditor = editor
        if (opened == null) {
            synchronized(editors) { editors[file] = editor }
            Disposer.register(project, editor)
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        }
        editor
    }

    fun closeFile(file: VirtualFile) = onEdt {
        val editor = synchronized(editors) { editors.remove(file) } ?: return@onEdt
        if (selectedTextEditor === editor) selectedTextEditor = null
        Disposer.dispose(editor)
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    internal fun closeAllFiles() = openFiles.forEach(::closeFile)

    private fun <T> onEdt(action: () -> T): T = (ApplicationManager.getApplication() as ApplicationImpl).onEdt(action)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

/** A place in a file: a 0-based line and column, or an offset. */
class OpenFileDescriptor private constructor(val project: Project, val file: VirtualFile, private val line: Int, private val column: Int, private val offset: Int) {
    constructor(project: Project, file: VirtualFile, logicalLine: Int, logicalColumn: Int) : this(project, file, logicalLine, logicalColumn, -1)
    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, 0, offset)
    constructor(project: Project, file: VirtualFile) : this(project, file, -1, 0, -1)

    /** Opens the file in an editor with the caret at this place. */
    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
    }

    internal fun offsetIn(document: Document): Int? = when {
        offset >= 0 -> offset
        line >= 0 && document.lineCount > 0 -> line.coerceAtMost(document.lineCount - 1).let { line ->
            (document.getLineStartOffset(line) + column).coerceAtMost(document.getLineEndOffset(line))
        }
        else -> null
    }
}
