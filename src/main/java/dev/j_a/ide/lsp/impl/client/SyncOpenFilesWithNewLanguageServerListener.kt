/*
 * Whenever a language server starts or restarts, sends it didOpen for each open editor file it
 * supports, so files opened earlier become known to it. Both callbacks share one helper, which
 * queues the work on the UI thread.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync

class SyncOpenFilesWithNewLanguageServerListener(val project: Project): LanguageServerManagerListener {
    override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
        syncOpenEditorsServer(configuration)
    }

    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) {
        syncOpenEditorsServer(configuration)
    }

    private fun syncOpenEditorsServer(configuration: LanguageServerConfiguration<*>) {
        // ModalityState.any() lets the task run even while a modal dialog is open, so syncing is
        // not held back until dialogs close.
        ApplicationManager.getApplication().invokeLater({
                // The list of open files is read when the queued task runs, not when the server
                // event fired.
                val openFiles = FileEditorManager.getInstance(project).openFiles
                openFiles.forEach { file ->
                    if (TextSync.isSupported(file, configuration)) {
                        TextSync.sendDidOpen(configuration, file)
                    }
                }
            }, ModalityState.any())
    }
}
