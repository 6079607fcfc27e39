/*
 * Describes the client capabilities as named predicates over an lsp4j `ClientCapabilities`,
 * grouped in nested objects that follow the sections of the capabilities tree. Each predicate
 * walks the tree with safe calls, so a missing section anywhere on the path means the feature is
 * not announced. The `contains` operator runs the predicate, so callers such as
 * `LanguageServerConfiguration.isSupported` can write `feature in clientCapabilities`. The
 * features are fixed values with no state, so any thread may check them.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeActionKind

/** A capability the IDE announces to a server in its [ClientCapabilities]. */
class ClientFeature(private val name: String, internal val isAnnounced: (ClientCapabilities) -> Boolean) {
    /**
     * The name is only for display. Matching uses the predicate and the object's identity, so two
     * features with the same name are still different.
     */
    override fun toString(): String = name
}

/** The client capabilities that feature code checks before it serves or sends something. */
object ClientFeatures {
    object TextSync {
        /**
         * The flag is a nullable Boolean, so `== true` turns an unset flag or a missing
         * `synchronization` into false.
         */
        val didSave = ClientFeature("textDocument.synchronization.didSave") { it.textDocument?.synchronization?.didSave == true }
        val willSaveDocument = ClientFeature("textDocument.synchronization.willSave") { it.textDocument?.synchronization?.willSave == true }
    }

    object TextDocument {
        /**
         * Most features here only need the capability object to exist; none of its fields are
         * read.
         */
        val codeAction = ClientFeature("textDocument.codeAction") { it.textDocument?.codeAction != null }
        val codeActionResolve = ClientFeature("textDocument.codeAction.resolveSupport") { it.textDocument?.codeAction?.resolveSupport != null }
        val optimizeImportsCodeAction = ClientFeature("textDocument.codeAction.codeActionLiteralSupport: source.organizeImports") {
            // Every link in the chain can be null, and `== true` maps any null to false. For
            // example, a valueSet of `["quickfix"]` gives false, and a missing
            // `codeActionLiteralSupport` gives false too.
            it.textDocument?.codeAction?.codeActionLiteralSupport?.codeActionKind?.valueSet?.contains(CodeActionKind.SourceOrganizeImports) == true
        }
        val diagnostics = ClientFeature("textDocument.diagnostic") { it.textDocument?.diagnostic != null }
        val hover = ClientFeature("textDocument.hover") { it.textDocument?.hover != null }
        val signatureHelp = ClientFeature("textDocument.signatureHelp") { it.textDocument?.signatureHelp != null }
        val inlayHint = ClientFeature("textDocument.inlayHint") { it.textDocument?.inlayHint != null }
        val inlayHintResolve = ClientFeature("textDocument.inlayHint.resolveSupport") { it.textDocument?.inlayHint?.resolveSupport != null }
        val codeLens = ClientFeature("textDocument.codeLens") { it.textDocument?.codeLens != null }
        val documentSymbol = ClientFeature("textDocument.documentSymbol") { it.textDocument?.documentSymbol != null }
        val folding = ClientFeature("textDocument.foldingRange") { it.textDocument?.foldingRange != null }
        val selectionRange = ClientFeature("textDocument.selectionRange") { it.textDocument?.selectionRange != null }
        val completion = ClientFeature("textDocument.completion") { it.textDocument?.completion != null }
        val completionResolveDocumentation = ClientFeature("textDocument.completion.completionItem.resolveSupport: documentation") {
            // The property name must match exactly. A resolveSupport that lists only `detail`
            // leaves this feature unannounced even though resolving is supported.
            it.textDocument?.completion?.completionItem?.resolveSupport?.properties?.contains("documentation") == true
        }
        val documentColor = ClientFeature("textDocument.colorProvider") { it.textDocument?.colorProvider != null }
        val documentLink = ClientFeature("textDocument.documentLink") { it.textDocument?.documentLink != null }
        val semanticTokens = ClientFeature("textDocument.semanticTokens") { it.textDocument?.semanticTokens != null }
        val semanticTokensDelta = ClientFeature("textDocument.semanticTokens.requests.full.delta") {
            // `full` is an Either of a Boolean or an options object. `Either.forLeft(true)` asks
            // for full tokens without deltas and gives false. Only the right side with `delta` set
            // to true counts.
            it.textDocument?.semanticTokens?.requests?.full?.let { full -> full.isRight && full.right.delta == true } == true
        }
        val goToDefinition = ClientFeature("textDocument.definition") { it.textDocument?.definition != null }
        val typeDefinition = ClientFeature("textDocument.typeDefinition") { it.textDocument?.typeDefinition != null }
        val implementation = ClientFeature("textDocument.implementation") { it.textDocument?.implementation != null }
        val references = ClientFeature("textDocument.references") { it.textDocument?.references != null }
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
        val documentHighlight = ClientFeature("textDocument.documentHighlight") { it.textDocument?.documentHighlight != null }
        val callHierarchy = ClientFeature("textDocument.callHierarchy") { it.textDocument?.callHierarchy != null }
        val typeHierarchy = ClientFeature("textDocument.typeHierarchy") { it.textDocument?.typeHierarchy != null }
        val formatting = ClientFeature("textDocument.formatting") { it.textDocument?.formatting != null }
        val rangeFormatting = ClientFeature("textDocument.rangeFormatting") { it.textDocument?.rangeFormatting != null }
        val onTypeFormatting = ClientFeature("textDocument.onTypeFormatting") { it.textDocument?.onTypeFormatting != null }
    }

    object Workspace {
        val diagnostics = ClientFeature("workspace.diagnostics") { it.workspace?.diagnostics != null }
        val workspaceSymbol = ClientFeature("workspace.symbol") { it.workspace?.symbol != null }
    }

    object Window {
        /**
         * Like the sync flags, this is a Boolean, so it must be set to true; a present but null
         * value does not count.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }
}

/** Whether these capabilities announce [feature]. */
operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isAnnounced(this)
