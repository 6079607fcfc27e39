// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.documentation

/** The documentation of a target: at once, or computed later outside the read action. */
interface DocumentationResult {
    interface Documentation : DocumentationResult

    companion object {
        @JvmStatic
        fun documentation(content: DocumentationContent): Documentation = ContentDocumentation(content)

        /** Documentation that [supplier] computes, without a read action; null where there is none. */
        @JvmStatic
        fun asyncDocumentation(supplier: suspend () -> Documentation?): DocumentationResult = AsyncDocumentation(supplier)
    }
}

internal class ContentDocumentation(val content: DocumentationContent) : DocumentationResult.Documentation

internal class AsyncDocumentation(val supplier: suspend () -> DocumentationResult.Documentation?) : DocumentationResult
