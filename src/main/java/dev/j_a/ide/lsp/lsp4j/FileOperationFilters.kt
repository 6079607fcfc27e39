package dev.j_a.ide.lsp.lsp4j

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.glob.Globs
import org.eclipse.lsp4j.FileOperationFilter
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPatternKind
import java.io.File

/**
 * Matches file URIs against the filters of a server's file-operation registration.
 */
object FileOperationFilters {
    /**
     * Whether [uri] matches one of the filters of [options]: its scheme (when given), its glob
     * (ignoring case when the pattern asks for it) and, for a path that exists, its kind (file or folder).
     */
    fun isMatching(options: FileOperationOptions, uri: DocumentUri): Boolean =
        options.filters.orEmpty().any { isMatching(it, uri) }

    private fun isMatching(filter: FileOperationFilter, uri: DocumentUri): Boolean {
        if (filter.scheme != null && !uri.value.startsWith("${filter.scheme}:")) return false
        // A filter without a pattern matches nothing.
        val pattern = filter.pattern ?: return false
        val path = uri.uriPath
        val matches = if (pattern.options?.ignoreCase == true) {
            // Both sides are lowercased, so case is ignored in pattern and path alike.
            Globs.isGlobMatching(pattern.glob.lowercase(), path.lowercase())
        } else {
            Globs.isGlobMatching(pattern.glob, path)
        }
        val file = File(path)
        return matches && when (pattern.matches) {
            // A path that does not exist counts as a file, for example one already deleted.
            FileOperationPatternKind.File -> !file.isDirectory
            // A path that does not exist also counts as a folder, so a missing path matches both
            // kinds.
            FileOperationPatternKind.Folder -> !file.exists() || file.isDirectory
            else -> true
        }
    }
}
