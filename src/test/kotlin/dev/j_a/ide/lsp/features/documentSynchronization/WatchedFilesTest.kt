package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.vfs.writeText
import dev.j_a.ide.lsp.testing.TestIde
import org.junit.jupiter.api.Test

class WatchedFilesTest {
    @Test
    fun `J4 a file created on disk is reported to the server, which resolves the import to it`() =
        TestIde(mapOf("a.ts" to "import { y } from \"./b\";\nconsole.log(y);\n")).use { ide ->
            ide.open("a.ts")
            ide.server()
            ide.assertDiagnostics("a.ts", "1:19 Cannot find module './b' or its corresponding type declarations.")
            runWriteAction { ide.file("a.ts").parent!!.createChildData(null, "b.ts").writeText("export const y = 1;\n") }
            ide.assertDiagnostics("a.ts")
        }
}
