/*
 * Checks that file-system changes are reported to servers through
 * `workspace/didChangeWatchedFiles`. In the first test, creating the missing module on disk clears
 * TypeScript's import error. In the second, a relative-pattern watcher registered by the server at
 * run time is shown to match a file directly in the base folder but not one in a subfolder.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.vfs.writeText
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.recordingIde
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RelativePattern
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WatchedFilesTest {
    @Test
    fun `J4 a file created on disk is reported to the server, which resolves the import to it`() =
        TestIde(mapOf("a.ts" to "import { y } from \"./b\";\nconsole.log(y);\n")).use { ide ->
            ide.open("a.ts")
            ide.server()
            ide.assertDiagnostics("a.ts", "1:19 Cannot find module './b' or its corresponding type declarations.")
            // The file is created through the virtual file system in the same folder as `a.ts`, so
            // the server learns of it only through a watched-files notification.
            runWriteAction { ide.file("a.ts").parent!!.createChildData(null, "b.ts").writeText("export const y = 1;\n") }
            // No messages means the import now resolves.
            ide.assertDiagnostics("a.ts")
        }

    @Test
    fun `a pattern relative to a folder matches the paths below that folder`() {
        val server = RecordingServer()
        recordingIde(server).use { ide ->
            val base = DocumentUri.ofLocalPath(ide.folder.toString()).value
            // `*.txt` relative to the base folder; a `*` segment stays within one folder level.
            val watcher = FileSystemWatcher(Either.forRight(RelativePattern(Either.forRight(base), "*.txt")))
            val registration = Registration("watch", "workspace/didChangeWatchedFiles", DidChangeWatchedFilesRegistrationOptions(listOf(watcher)))
            // `get()` waits until the client has taken the registration, so the files created next
            // are already watched.
            server.client.registerCapability(RegistrationParams(listOf(registration))).get()
            // `sub/c.txt` is created first, so if it matched, its notification would come before
            // the one for `b.txt`.
            runWriteAction { ide.file("a.txt").parent!!.createChildDirectory(null, "sub").createChildData(null, "c.txt") }
            runWriteAction { ide.file("a.txt").parent!!.createChildData(null, "b.txt") }
            // The first notification received holds only `b.txt`.
            val changed = server.next<DidChangeWatchedFilesParams>().changes.map { it.uri }
            assertEquals(listOf(DocumentUri.ofLocalPath(ide.folder.resolve("b.txt").toString()).value), changed)
        }
    }
}
