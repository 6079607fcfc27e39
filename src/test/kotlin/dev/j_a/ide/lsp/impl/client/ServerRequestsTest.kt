/*
 * Checks that the open editor's document receives a workspace edit that the server sends back as a
 * workspace/applyEdit request, here while it runs the organize-imports command on c.ts.
 */
package dev.j_a.ide.lsp.impl.client

import dev.j_a.ide.lsp.testing.TestIde
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ExecuteCommandParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ServerRequestsTest {
    @Test
    fun `J35 an edit the server asks the IDE to apply reaches the editor`() = TestIde(
        mapOf("a.ts" to "export const x = 1;\n", "b.ts" to "export const y = 2;\n", "c.ts" to "import { y } from \"./b\";\nimport { x } from \"./a\";\nconsole.log(x, y);\n")
    ).use { ide ->
        val editor = ide.open("c.ts")
        val server = ide.server()
        // Waiting for diagnostics makes sure the server has c.ts before the command names it.
        ide.assertDiagnostics("c.ts")
        // the server answers the command with a workspace/applyEdit request
        runBlocking {
            server.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams("_typescript.organizeImports", listOf(ide.file("c.ts").path))) }
        }
        // This is checked as soon as the command returns, so the edit must already be applied by
        // then.
        assertEquals("import { x } from \"./a\";\nimport { y } from \"./b\";\nconsole.log(x, y);\n", editor.document.text)
    }
}
