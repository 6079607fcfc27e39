/*
 * Applies LSP create, delete and rename resource operations to local virtual files through one
 * entry point, which checks for write access before any change. Each operation parses its URIs
 * into DocumentUri, looks up the local file or parent directory, and honours the overwrite and
 * ignore flags. It throws on an unknown operation type or a missing file or directory, so callers
 * may be left with partial changes.
 */
package dev.j_a.ide.lsp.impl.workspace

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findOrCreateFile
import com.intellij.openapi.vfs.isFile
import com.intellij.openapi.vfs.writeText
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation

internal object ResourceOperations {
    /** Applies a [ResourceOperation] onto the [VirtualFile] tree. */
    @RequiresWriteLock // rename(), delete(), move()
    internal fun applyResourceOperation(operation: ResourceOperation) {
        ThreadingAssertions.assertWriteAccess()
        when (operation) {
            is CreateFile -> applyCreateFileOperation(operation)
            is DeleteFile -> applyDeleteFileOperation(operation)
            is RenameFile -> applyRenameFileOperation(operation)
            else -> error("Unknown resource operation: ${operation.javaClass}")
        }
    }

    private fun applyCreateFileOperation(op: CreateFile) {
        val absoluteUri = DocumentUri.of(op.uri)
        val existingFile = absoluteUri.findLocalFile()
        // Only when overwrite is set is an existing entry handled here: a regular file is emptied
        // in place, and a directory is left alone if ignoreIfExists is set. Every other case falls
        // through to creation.
        if (existingFile != null && op.options?.overwrite == true) {
            if (existingFile.isFile) {
                existingFile.writeText("")
                return
            } else if (op.options?.ignoreIfExists == true) {
                return
            }
        }

        val parent = absoluteUri.findLocalParentDirectory()
        if (parent == null) {
            error("Unable to locate parent directory for $absoluteUri")
        } else {
            // findOrCreateFile returns an existing child of that name, so an existing file reached
            // here keeps its content.
            parent.findOrCreateFile(absoluteUri.getUriFileName())
        }
    }

    private fun applyDeleteFileOperation(op: DeleteFile) {
        val absoluteUri = DocumentUri.of(op.uri)
        val existingFile = absoluteUri.findLocalFile()
        if (existingFile == null) {
            // A null options object counts as false, so a missing file throws unless
            // ignoreIfNotExists is explicitly true.
            if (op.options?.ignoreIfNotExists == true) {
                return
            } else {
                error("Unable to locate file for URI ${op.uri}")
            }
        }
        existingFile.delete(op)
    }

    private fun applyRenameFileOperation(op: RenameFile) {
        val options = op.options
        val oldUri = DocumentUri.of(op.oldUri)
        val newUri = DocumentUri.of(op.newUri)

        val file = oldUri.findLocalFile()
            ?: error("Unable to locate file by URI $oldUri")
        check(!file.isDirectory) { "Unable to move directory" }
        val newParent = newUri.findLocalParentDirectory()
            ?: error("Unable to locate parent directory of URI $newUri")

        val existing = newUri.findLocalFile()
        if (existing != null) {
            check(!existing.isDirectory) { "Unable to move file to directory" }
            // With overwrite, the target is deleted first so the rename does not collide. With
            // ignoreIfExists, the whole operation is skipped and the source is untouched.
            if (options?.overwrite == true) {
                // overwrite existing, delete the existing file
                existing.delete(op)
            } else if (options?.ignoreIfExists == true) {
                // operation skipped
                return
            }
        }

        // rename existing file to a new name
        file.rename(op, newUri.getUriFileName())

        // move the newly renamed file to a different parent directory
        if (file.parent != newParent) {
            // For example, renaming a/x.txt to b/y.txt first makes it a/y.txt, then moves it into
            // b.
            file.move(op, newParent)
        }
    }
}
