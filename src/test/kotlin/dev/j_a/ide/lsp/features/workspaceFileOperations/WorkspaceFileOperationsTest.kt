/*
 * Tests workspace file operations. Against a real TypeScript server, renaming a module rewrites
 * the import in the file that uses it. Against a recording server, fileOperations starts the
 * server for an open a.txt. register makes that server dynamically register a will- or did- method
 * with a glob filter, and change runs file-system changes inside a write command. The server is
 * then told only of the creations, deletions and moves its filters take, and a will-request it
 * never answers does not hold up the move.
 */
package dev.j_a.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import dev.j_a.ide.lsp.testing.await
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileOperationFilter
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPattern
import org.eclipse.lsp4j.FileOperationPatternKind
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RenameFilesParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

class WorkspaceFileOperationsTest {
    @Test
    fun `renaming a module applies the server's edits to the files that import it`() =
        TestIde(mapOf("tsconfig.json" to "{}", "a.ts" to "export const x = 1;\n", "main.ts" to "import { x } from './a';\nconsole.log(x);\n")).use { ide ->
            ide.open("a.ts")
            ide.server()
            ide.assertDiagnostics("a.ts") // the server has the project
            // Renames a.ts to b.ts inside a write command, as the file system requires.
            ide.change { ide.file("a.ts").rename(null, "b.ts") }
            val main = FileDocumentManager.getInstance().getDocument(ide.file("main.ts"))!!
            // Any failure of the wait is swallowed, so the assertion below reports the text that
            // is there.
            runCatching { await { main.text.takeIf { "'./b'" in it } } }
            assertEquals("import { x } from './b';\nconsole.log(x);\n", main.text)
        }

    @Test
    fun `a server is told only of the files and folders its filters take`() = fileOperations { ide, server ->
        ide.register("workspace/didCreateFiles", "**/*.txt", FileOperationPatternKind.File)
        // Deletion notices are wanted for folders at any path, but not for files.
        ide.register("workspace/willDeleteFiles", "**", FileOperationPatternKind.Folder)
        // The empty name resolves to the project folder itself.
        val folder = ide.file("")
        // folder.txt matches the glob but is a folder, and b.md fails the glob, so only c.txt is
        // reported.
        ide.change { folder.createChildDirectory(null, "folder.txt"); folder.createChildData(null, "b.md"); folder.createChildData(null, "c.txt") }
        assertEquals(listOf(uri(ide, "c.txt")), server.next<CreateFilesParams>().files.map { it.uri })
        // dir fails the creation glob, so the next message the server gets is the deletion below.
        ide.change { folder.createChildDirectory(null, "dir") }
        // c.txt is a file, which the folder-only filter excludes; dir is reported.
        ide.change { ide.file("c.txt").delete(null); ide.file("dir").delete(null) }
        assertEquals(listOf(uri(ide, "dir")), server.next<DeleteFilesParams>().files.map { it.uri })
    }

    @Test
    @Timeout(30)
    fun `a move goes on while the server does not answer its will-request`() = fileOperations { ide, server ->
        server.willRenameAnswer = CompletableFuture()
        // A null kind lets the filter take both files and folders.
        ide.register("workspace/willRenameFiles", "**", null)
        ide.register("workspace/didRenameFiles", "**", null)
        ide.change { ide.file("").createChildDirectory(null, "dir") }
        ide.change { ide.file("a.txt").move(null, ide.file("dir")) }
        val moved = listOf(FileRename(uri(ide, "a.txt"), uri(ide, "dir/a.txt")))
        // The will-request and the did-notification both carry the same move, so the second one
        // arrives while the first stays unanswered.
        assertEquals(moved, server.next<RenameFilesParams>().files)
        assertEquals(moved, server.next<RenameFilesParams>().files)
    }

    /** The recording server, started for an open `a.txt`. */
    private fun fileOperations(test: (TestIde, RecordingServer) -> Unit) {
        // Kept so the test can reach the single recording server it creates.
        val descriptor = TestSupport { listOf(RecordingDescriptor(it)) }
        TestIde(mapOf("a.txt" to ""), descriptor).use { ide ->
            ide.open("a.txt")
            ide.server()
            test(ide, (descriptor.descriptors.single() as RecordingDescriptor).server)
        }
    }

    private fun TestIde.change(change: () -> Unit) = WriteCommandAction.runWriteCommandAction(project, "Change", null, { change() })

    /** The server registers [method] for the paths matching [glob] (of [kind], any without it). */
    private fun TestIde.register(method: String, glob: String, kind: String?) {
        val server = (support as TestSupport).descriptors.filterIsInstance<RecordingDescriptor>().single().server
        val options = FileOperationOptions(listOf(FileOperationFilter(FileOperationPattern(glob).apply { matches = kind }, "file")))
        // The registration id is the method name; get() waits until the client has processed it.
        server.client.registerCapability(RegistrationParams(listOf(Registration(method, method, options)))).get()
    }

    /**
     * The URI string that the file-operation params carry for [name] under the project folder.
     */
    private fun uri(ide: TestIde, name: String) = DocumentUri.ofLocalPath(ide.folder.resolve(name).toString()).value
}
