/*
 * Tests workspace folders. The initialize request carries the project's folder. A roots change is
 * simulated by publishing a before event and an after event, with the descriptor's folders
 * switched to lib between them. The server then receives a folder change that adds lib and removes
 * the project folder, and a workspaceFolders request answers the new list.
 */
package dev.j_a.ide.lsp.features.workspaceFolders

import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.WorkspaceFoldersChangeEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkspaceFoldersTest {
    @Test
    fun `J6 the server is given the project's folders and told when they change`() {
        val support = TestSupport { listOf(RecordingDescriptor(it)) }
        TestIde(mapOf("a.txt" to "", "lib/b.txt" to ""), support).use { ide ->
            ide.open("a.txt")
            val descriptor = support.descriptors.single() as RecordingDescriptor
            val project = WorkspaceFolder(DocumentUri.of(ide.file("")).value, "project")
            val lib = WorkspaceFolder(DocumentUri.of(ide.file("lib")).value, "lib")
            // At start only the project folder is given; lib is a subfolder, not a folder of its
            // own.
            assertEquals(listOf(project), descriptor.server.next<InitializeParams>().workspaceFolders)
            // Waiting for didOpen drains the queue up to the file's opening, so the next folder
            // message is the change.
            descriptor.server.next<DidOpenTextDocumentParams>()

            // the project's roots change: the library folder joins, the project folder leaves
            val roots = ide.project.messageBus.syncPublisher(Topic("roots", ModuleRootListener::class.java))
            val event = object : ModuleRootEvent() {}
            // The folders switch between the two events; the change sent is the difference between
            // the set before and the set after.
            roots.beforeRootsChange(event)
            descriptor.folders = listOf(ide.file("lib"))
            roots.rootsChanged(event)

            val change = descriptor.server.next<DidChangeWorkspaceFoldersParams>().event
            assertEquals(WorkspaceFoldersChangeEvent(listOf(lib), listOf(project)), change)
            // The client answers the server's workspaceFolders request with the current list.
            assertEquals(listOf(lib), descriptor.server.client.workspaceFolders().get())
        }
    }
}
