/*
 * Checks FileOperationFilters.isMatching one option at a time against a file and a folder created
 * in a JUnit temporary directory.
 */
package dev.j_a.ide.lsp.lsp4j

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.FileOperationFilter
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPattern
import org.eclipse.lsp4j.FileOperationPatternKind
import org.eclipse.lsp4j.FileOperationPatternOptions
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class FileOperationFiltersTest {
    /**
     * Builds options with a single filter. The scheme defaults to file, and a null kind or
     * ignoreCase leaves that field unset.
     */
    private fun options(glob: String, scheme: String? = "file", kind: String? = null, ignoreCase: Boolean? = null) =
        FileOperationOptions(listOf(FileOperationFilter(FileOperationPattern(glob).apply {
            matches = kind
            options = ignoreCase?.let { FileOperationPatternOptions(it) }
        }, scheme)))

    @Test
    fun `a uri matches by scheme, glob, case and kind`(@TempDir dir: Path) {
        val folder = Files.createDirectory(dir.resolve("src"))
        // The capital A lets the case checks below tell case-sensitive matching from
        // case-insensitive matching.
        val file = Files.writeString(folder.resolve("A.ts"), "")
        val fileUri = DocumentUri.ofLocalPath(file.toString())

        assertTrue(FileOperationFilters.isMatching(options("**/*.ts"), fileUri))
        assertFalse(FileOperationFilters.isMatching(options("**/*.ts", scheme = "untitled"), fileUri))
        // A filter without a scheme accepts the file scheme.
        assertTrue(FileOperationFilters.isMatching(options("**/*.ts", scheme = null), fileUri))
        // a.ts does not match A.ts unless ignoreCase is set.
        assertFalse(FileOperationFilters.isMatching(options("**/a.ts"), fileUri))
        assertTrue(FileOperationFilters.isMatching(options("**/a.ts", ignoreCase = true), fileUri))
        // A folder pattern rejects the file; the two checks below show the reverse for the folder.
        assertFalse(FileOperationFilters.isMatching(options("**/*", kind = FileOperationPatternKind.Folder), fileUri))
        assertTrue(FileOperationFilters.isMatching(options("**/*", kind = FileOperationPatternKind.Folder), DocumentUri.ofLocalPath(folder.toString())))
        assertFalse(FileOperationFilters.isMatching(options("**/*", kind = FileOperationPatternKind.File), DocumentUri.ofLocalPath(folder.toString())))
    }
}
