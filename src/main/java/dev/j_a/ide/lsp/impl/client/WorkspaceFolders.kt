/*
 * Turns a directory into an LSP workspace folder named by its presentable name and addressed by
 * its document URI.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.WorkspaceFolder

fun VirtualFile.asWorkspaceFolder(): WorkspaceFolder {
  // Callers must hold read access, or the assertion fails.
  ThreadingAssertions.assertReadAccess()
  assert(isDirectory)
  return WorkspaceFolder(DocumentUri.of(this).value, presentableName)
}
