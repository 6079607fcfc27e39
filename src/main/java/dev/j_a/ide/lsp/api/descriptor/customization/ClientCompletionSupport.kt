package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon
import org.eclipse.lsp4j.CompletionItem

/** How the completion items of a server are offered. */
open class ClientCompletionSupport {
    /** Whether the server is asked for completions in [file]. */
    open fun isEnabled(file: VirtualFile): Boolean = true

    /** Whether the IDE's other completions are shown beside the server's in [file] of [language]. */
    open fun showOtherIdeCompletions(file: VirtualFile, language: Language): Boolean = true

    /** Tailors the popup's [element] of [item] once it is built. */
    open fun customize(element: LookupElement, item: CompletionItem) {}

    /** The icon the popup shows for [item], null for none. */
    open fun icon(item: CompletionItem): Icon? = null
}
