/*
 * Holds the user-data keys that link a lookup element to its server, start offset, item defaults
 * and LSP origin. It also builds the lookup element for one completion item. The element's object
 * is a pointer to a documentation symbol for the item. The label is its lookup string, and
 * filterText is added as a second one when present. Presentation comes from the label, detail,
 * label details, kind and deprecation state.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemDefaults
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionItemTag

internal object LanguageServerCompletionSupport {

    /**
     * Stores the list-wide defaults from the server's completion list on each item built from that
     * list.
     */
    internal val ITEM_DEFAULTS_KEY: Key<CompletionItemDefaults> = PluginKey.create("dev.j_a.lsp.completionItem.defaults")
    internal val SERVER_CONFIGURATION_KEY: Key<LanguageServerConfiguration<*>> = PluginKey.create("dev.j_a.lsp.completionItem.serverConfiguration")
    internal val START_OFFSET_KEY: Key<Int> = PluginKey.create("dev.j_a.lsp.completionItem.startOffset")
    internal val IS_LSP_ITEM_KEY: Key<Boolean> = PluginKey.create("dev.j_a.lsp.isLspItem")

    internal fun createLookupItem(
        project: Project,
        fileUrl: VirtualFileUrl,
        serverConfiguration: LanguageServerConfiguration<*>,
        item: CompletionItem,
    ): LookupElement {
        // The icon is resolved once and used for both the documentation symbol and the
        // presentation.
        val icon = serverConfiguration.descriptor.clientCustomization.completionSupport.icon(item)

        // setOfNotNull yields an empty set when filterText is null, leaving the label as the only
        // lookup string.
        val lookupItem = LookupElementBuilder.create(
            LanguageServerDocumentationSymbol(project, fileUrl, serverConfiguration, item, icon).createPointer(),
            item.label
        )
            .withPresentableText(item.label)
            .withLookupStrings(setOfNotNull(item.filterText))
            .withIcon(icon)
            .withTypeText(item.detail)
            .withInsertHandler(LanguageServerCompletionInsertHandler)
            .withBoldness(item.kind == CompletionItemKind.Keyword)
            .run {
                // appendTailText returns a new builder, so each run yields either the extended
                // builder or this unchanged when the field is null. For example, detail "(x: Int)"
                // and description "Foo" give the grayed tail "(x: Int) Foo".
                item.labelDetails
                    ?.detail
                    ?.let { appendTailText(it, true) }
                    ?: this
            }
            .run {
                item.labelDetails
                    ?.description
                    ?.let { appendTailText(" $it", true) }
                    ?: this
            }
            .run {
                // Either the deprecated flag or the Deprecated tag is enough to strike the item
                // out.
                if (item.deprecated == true || item.tags?.contains(CompletionItemTag.Deprecated) == true) {
                    strikeout()
                } else {
                    this
                }
            }

        return lookupItem
    }
}
