/*
 * When a language server support is registered, offers it every file already open in this
 * project's editors, so files opened before registration can still start a server.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.impl.languageServer.DefaultLanguageServerStarter
import dev.j_a.ide.lsp.impl.registry.LanguageServerSupportRegistryListener

class EnsureServerAvailableForOpenFilesListener(val project: Project) : LanguageServerSupportRegistryListener {
    override fun languageServerSupportAdded(serverSupport: LanguageServerSupport) {
        val openFiles = FileEditorManager.getInstance(project).openFiles
        // Each file gets its own starter, and this runs on the calling thread, unlike the
        // editor-open listener, which moves its work to a pooled thread.
        openFiles.forEach { file -> serverSupport.fileOpened(project, file, DefaultLanguageServerStarter(project, serverSupport)) }
    }
}
