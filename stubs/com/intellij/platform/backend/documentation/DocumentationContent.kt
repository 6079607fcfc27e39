// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.documentation

/** The [html] the documentation popup shows. */
class DocumentationContent private constructor(val html: String) {
    companion object {
        @JvmStatic
        fun content(html: String): DocumentationContent = DocumentationContent(html)
    }
}
