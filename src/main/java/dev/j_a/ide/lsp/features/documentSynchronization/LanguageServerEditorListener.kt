/*
 * Sends document open and close notifications to one server as editors open and close files,
 * opening only supported files and closing a file only after its last editor is gone.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

internal class LanguageServerEditorListener(private val configuration: LanguageServerConfiguration<*>) : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    if (TextSync.isSupported(file, configuration)) {
      TextSync.sendDidOpen(configuration, file)
    }
  }

  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    // Another editor may still show the file, so didClose waits until none does.
    if (!source.isFileOpen(file)) {
      TextSync.sendDidClose(configuration, file)
    }
  }
}
