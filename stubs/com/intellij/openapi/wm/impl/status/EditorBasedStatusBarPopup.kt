// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBarWidget
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope

/**
 * A status bar widget showing the [WidgetState] of the selected editor's file (of a writable one where
 * [isWriteableFileRequired]); it is computed anew on the EDT by [update] and when editors open or close.
 * A click shows the widget's popup.
 */
abstract class EditorBasedStatusBarPopup(
    protected val project: Project,
    private val isWriteableFileRequired: Boolean,
    protected val scope: CoroutineScope,
) : StatusBarWidget {
    /** What the widget shows. */
    @Volatile
    var state: WidgetState = WidgetState.HIDDEN
        private set

    init {
        // In this stub only opening or closing an editor refreshes the state. The platform also
        // refreshes it when the selected editor changes.
        project.messageBus.connect(scope).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) = update()
            override fun fileClosed(source: FileEditorManager, file: VirtualFile) = update()
        })
        update()
    }

    abstract fun createInstance(project: Project): StatusBarWidget

    abstract fun getWidgetState(file: VirtualFile?): WidgetState

    protected abstract fun createPopup(context: DataContext): ListPopup?

    fun update() = ApplicationManager.getApplication().invokeLater {
        val file = FileEditorManager.getInstance(project).selectedTextEditor?.virtualFile
        state = getWidgetState(file?.takeIf { !isWriteableFileRequired || it.isWritable })
    }

    /** The user clicks the widget: its popup, if any, shows. */
    fun click() = ApplicationManager.getApplication().invokeAndWait {
        createPopup(DataContext.EMPTY_CONTEXT)?.showInFocusCenter()
    }

    /** The widget's text, tooltip and icon; a click opens the popup where the action is enabled. */
    class WidgetState(val toolTip: String?, val text: String?, val isActionEnabled: Boolean) {
        var icon: Icon? = null

        companion object {
            @JvmField
            val HIDDEN = WidgetState(null, null, false)
        }
    }
}
