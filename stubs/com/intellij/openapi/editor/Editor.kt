// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** A text editor of a file: its document, caret and selection. */
interface Editor {
    val document: Document
    val project: Project?
    val virtualFile: VirtualFile?
    val caretModel: CaretModel
    val selectionModel: SelectionModel
    val inlayModel: InlayModel

    /** The height of a line in pixels. */
    val lineHeight: Int get() = 16

    fun offsetToLogicalPosition(offset: Int): LogicalPosition

    /** The component that shows the editor. */
    val component: JComponent

    /** The stand-in's editors are the main editors of files. */
    val editorKind: EditorKind get() = EditorKind.MAIN_EDITOR
}

enum class EditorKind { MAIN_EDITOR, DIFF, CONSOLE, PREVIEW, UNTYPED }

/** The component of [editor]. */
internal class EditorComponent(val editor: Editor) : JPanel()

/** A 0-based line and column of an editor. */
data class LogicalPosition(val line: Int, val column: Int)

interface CaretModel {
    val offset: Int
    fun moveToOffset(offset: Int)
}

interface SelectionModel {
    /** The selected text, or null without a selection. */
    val selectedText: String?

    /** The start and end of the selection; both are the caret's offset without one. */
    val selectionStart: Int
    val selectionEnd: Int
    fun setSelection(startOffset: Int, endOffset: Int)
}

/** An editor of [virtualFile]; the caret and the selection follow the edits of the document. */
internal class EditorImpl(override val project: Project, override val virtualFile: VirtualFile, override val document: Document) :
    Editor, CaretModel, SelectionModel, DocumentListener, Disposable {
    private var selection: RangeMarker? = null

    override var offset: Int = 0
        private set
    override val caretModel: CaretModel get() = this
    override val selectionModel: SelectionModel get() = this
    override val inlayModel = InlayModel()
    override val component: JComponent = EditorComponent(this)
    override val selectedText: String? get() = selection?.takeIf { it.isValid && !it.textRange.isEmpty }?.let { document.getText(it.textRange) }
    override val selectionStart: Int get() = selection?.takeIf { it.isValid }?.startOffset ?: offset
    override val selectionEnd: Int get() = selection?.takeIf { it.isValid }?.endOffset ?: offset

    init {
        document.addDocumentListener(this, this)
    }

    /**
     * Columns count chars here, while the IntelliJ Platform's logical columns widen a tab to the
     * tab size.
     */
    override fun offsetToLogicalPosition(offset: Int): LogicalPosition =
        document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }

    override fun moveToOffset(offset: Int) {
        this.offset = offset.coerceIn(0, document.textLength)
    }

    override fun setSelection(startOffset: Int, endOffset: Int) {
        selection?.dispose()
        selection = document.createRangeMarker(startOffset, endOffset)
    }

    /** A caret at or after the change moves with the text after it; a caret inside moves to the end of the new text. */
    override fun documentChanged(event: DocumentEvent) {
        val end = event.offset + event.oldLength
        if (offset >= end) offset += event.newLength - event.oldLength else if (offset > event.offset) offset = event.offset + event.newLength
    }

    override fun dispose() {
        selection?.dispose()
    }
}

class EditorFactory private constructor() {
    val eventMulticaster: EditorEventMulticaster = Multicaster

    /** Forwards the events of the documents it listens to (every document the file manager creates). */
    internal object Multicaster : EditorEventMulticaster, DocumentListener {
        private val listeners = CopyOnWriteArrayList<DocumentListener>()

        override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
            listeners.add(listener)
            Disposer.register(parentDisposable) { listeners.remove(listener) }
        }

        override fun beforeDocumentChange(event: DocumentEvent) = listeners.forEach { it.beforeDocumentChange(event) }
        override fun documentChanged(event: DocumentEvent) = listeners.forEach { it.documentChanged(event) }
        override fun bulkUpdateStarting(document: Document) = listeners.forEach { it.bulkUpdateStarting(document) }
        override fun bulkUpdateFinished(document: Document) = listeners.forEach { it.bulkUpdateFinished(document) }
    }

    companion object {
        private val INSTANCE = EditorFactory()

        @JvmStatic
        fun getInstance(): EditorFactory = INSTANCE
    }
}
