/*
 * Checks that server folding ranges become editor fold regions. TypeScript's import range is
 * collapsed by default and its function body is not. Ranges from a recording server that would
 * cover nothing or run backwards are dropped.
 */
package dev.j_a.ide.lsp.features.folding

import com.intellij.lang.folding.LanguageFolding
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeRequestParams
import org.eclipse.lsp4j.InitializeParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FoldingTest {
    /** The fold regions of [name] as the editor's folding pass builds them: `range placeholder collapsed`. */
    private fun TestIde.foldRegions(name: String): List<String> {
        val file = PsiManager.getInstance(project).findFile(file(name))!!
        // Runs the full folding pass (quick is false) of the builder registered for the file's
        // language, in a read action.
        return runReadAction { LanguageFolding.buildFoldingDescriptors(LanguageFolding.forLanguage(file.language), file, open(name).document, false) }
            .map { "${it.range} ${it.placeholderText} ${it.collapsedByDefault}" }
    }

    @Test
    fun `J25 the server's ranges fold, imports collapsed by default`() {
        TestIde(mapOf("a.ts" to "import { b } from \"./b\";\nimport { c } from \"./c\";\n\nfunction f() {\n    return 1;\n}\n")).use { ide ->
            ide.open("a.ts")
            ide.server()
            // The first import line ends at offset 24 and the second at 49, so the import fold
            // runs from the end of its first line to the end of its last. The function fold
            // likewise runs from 65, after `{`, to 79, the end of `return 1;`.
            assertEquals(listOf("(24,49) ... true", "(65,79) ... false"), ide.foldRegions("a.ts"))
        }
    }

    @Test
    fun `ranges that would be empty or reversed are skipped`() {
        val server = object : RecordingServer() {
            override fun initialize(params: InitializeParams) =
                super.initialize(params).thenApply { it.apply { capabilities.setFoldingRangeProvider(true) } }

            override fun foldingRange(params: FoldingRangeRequestParams): CompletableFuture<List<FoldingRange>> =
                CompletableFuture.completedFuture(listOf(FoldingRange(0, 1), FoldingRange(2, 2), FoldingRange(3, 1)))
        }
        TestIde(mapOf("a.txt" to "a\nb\nc\nd"), TestSupport { listOf(RecordingDescriptor(it, server)) }).use { ide ->
            ide.open("a.txt")
            ide.server()
            assertEquals(listOf("(1,3) ... false"), ide.foldRegions("a.txt"))
        }
    }
}
