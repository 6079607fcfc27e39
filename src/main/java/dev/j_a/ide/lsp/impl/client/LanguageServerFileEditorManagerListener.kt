/*
 * Forwards each editor file-open event to every registered language server support, each with its
 * own starter, on a pooled thread rather than the thread that delivered the event.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.impl.languageServer.DefaultLanguageServerStarter
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry

internal class LanguageServerFileEditorManagerListener : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        // The listener returns at once and the work runs later, so the project may already be
        // closed by the time the task runs.
        ApplicationManager.getApplication().executeOnPooledThread {
            val project = source.project
            // Stops here rather than starting servers for a disposed project.
            if (project.isDisposed) return@executeOnPooledThread

            DefaultLanguageServerSupportRegistry.getInstance().getRegistered().forEach { serverSupport ->
                serverSupport.fileOpened(project, file, DefaultLanguageServerStarter(project, serverSupport))
            }
        }
    }
}
