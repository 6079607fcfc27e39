package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingOptions
import org.eclipse.lsp4j.SaveOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A server capability: announced in the server's static capabilities, or registered later for [request]
 * with options that [registered] accepts.
 */
open class ServerFeature<O>(
    private val static: (ServerCapabilities) -> Boolean,
    private val request: ServerRequest<O>? = null,
    private val registered: (O?) -> Boolean = { true },
) {
    /** Whether the server of [store] offers this feature, for [file] with [languageId] when a file is given. */
    open fun isSupported(store: ServerCapabilitiesStore, file: VirtualFile? = null, languageId: String? = null): Boolean =
        static(store.staticCapabilities) || request != null && store.get(request).any(file, languageId, registered)
}

/**
 * A server capability that carries a value: [value] of the static capabilities and of the options of the
 * registrations of [request] that take the file; supported where that value is not null.
 */
class ServerValueFeature<O, V>(
    private val request: ServerRequest<O>,
    private val value: (static: ServerCapabilities, registered: List<O?>) -> V?,
) : ServerFeature<O>({ false }, request) {
    /** The value for [file] with [languageId] (for any registration without a file), null where the server does not offer it. */
    fun getValue(store: ServerCapabilitiesStore, file: VirtualFile? = null, languageId: String? = null): V? =
        value(store.staticCapabilities, store.get(request).filter(file, languageId))

    // The static and registered checks of the parent are not used: the feature is offered exactly
    // where its value is not null.
    override fun isSupported(store: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean =
        getValue(store, file, languageId) != null
}

/** The server capabilities the IDE checks before it sends a request or notification. */
object ServerFeatures {
    /**
     * `textDocumentSync` is either a bare sync kind or options; the checks below read both forms.
     */
    object TextSync {
        /**
         * A bare kind other than None, or options with openClose true; else any didOpen
         * registration, whatever its options.
         */
        val sendOpenClose = ServerFeature(
            { it.textDocumentSync?.let { sync -> if (sync.isLeft) sync.left != TextDocumentSyncKind.None else sync.right.openClose == true } == true },
            ServerRequests.TextDocument.didOpen,
        )
        /**
         * A bare kind or the options' change must be Full; a didChange registration counts only
         * where its own kind is Full.
         */
        val fullTextDocumentSync = ServerFeature({ it.syncKind == TextDocumentSyncKind.Full }, ServerRequests.TextDocument.didChange) {
            it?.syncKind == TextDocumentSyncKind.Full
        }
        val incrementalTextDocumentSync = ServerFeature({ it.syncKind == TextDocumentSyncKind.Incremental }, ServerRequests.TextDocument.didChange) {
            it?.syncKind == TextDocumentSyncKind.Incremental
        }
        /**
         * A bare kind other than None implies save notifications without text.
         */
        val didSave = ServerFeature({ it.saveOptions != null }, ServerRequests.TextDocument.didSave)
        /**
         * Text is included only where save options say so; a bare kind never includes it.
         */
        val didSaveDocumentIncludeText = ServerFeature({ it.saveOptions?.includeText == true }, ServerRequests.TextDocument.didSave) {
            it?.includeText == true
        }
        /**
         * willSave is only in the options form; any willSave registration counts, whatever its
         * options.
         */
        val willSaveDocument = ServerFeature({ it.textDocumentSync?.right?.willSave == true }, ServerRequests.TextDocument.willSave)
    }

    /**
     * Features typed `Nothing` have no registration request: only the static capabilities count
     * for them.
     */
    object TextDocument {
        /** The code action options of the server's static capabilities, else of its first registration. */
        val codeAction = ServerValueFeature(ServerRequests.TextDocument.codeAction) { static, registered ->
            static.codeActionProvider?.let { provider ->
                if (provider.isLeft) CodeActionRegistrationOptions().takeIf { provider.left }
                else CodeActionRegistrationOptions(provider.right.codeActionKinds).apply { resolveProvider = provider.right.resolveProvider }
            } ?: registered.takeIf { it.isNotEmpty() }?.let { it.first() ?: CodeActionRegistrationOptions() }
        }
        /**
         * Only the options form can ask for resolve; a plain `true` never does.
         */
        val codeActionResolve = ServerFeature({ it.codeActionProvider?.right?.resolveProvider == true }, ServerRequests.TextDocument.codeAction) {
            it?.resolveProvider == true
        }

        /** The pull diagnostic providers: the static one and the registered ones. */
        val diagnostic = ServerValueFeature(ServerRequests.TextDocument.diagnostic) { static, registered ->
            (listOfNotNull(static.diagnosticProvider) + registered.filterNotNull()).ifEmpty { null }
        }
        val hover = ServerFeature<Nothing>({ it.hoverProvider?.let { hover -> hover.isRight || hover.left } == true })
        val signatureHelp = ServerFeature<Nothing>({ it.signatureHelpProvider != null })
        /**
         * Offered statically as `true` or options, or by any inlayHint registration.
         */
        val inlayHint = ServerFeature({ it.inlayHintProvider?.let { provider -> provider.isRight || provider.left } == true }, ServerRequests.TextDocument.inlayHint)
        val inlayHintResolve = ServerFeature({ it.inlayHintProvider?.right?.resolveProvider == true }, ServerRequests.TextDocument.inlayHint) {
            it?.resolveProvider == true
        }
        /**
         * Static options of any content, or any codeLens registration.
         */
        val codeLens = ServerFeature({ it.codeLensProvider != null }, ServerRequests.TextDocument.codeLens)
        val documentSymbol = ServerFeature<Nothing>({ it.documentSymbolProvider?.let { provider -> provider.isRight || provider.left } == true })
        val folding = ServerFeature<Nothing>({ it.foldingRangeProvider?.let { provider -> provider.isRight || provider.left } == true })
        val selectionRange = ServerFeature<Nothing>({ it.selectionRangeProvider?.let { provider -> provider.isRight || provider.left } == true })
        val completion = ServerFeature({ it.completionProvider != null }, ServerRequests.TextDocument.completion)
        val completionResolveItem = ServerFeature({ it.completionProvider?.resolveProvider == true }, ServerRequests.TextDocument.completion) {
            it?.resolveProvider == true
        }

        /** The single-character trigger characters of completion, where the server completes. */
        val completionTriggerCharacters = ServerValueFeature(ServerRequests.TextDocument.completion) { static, registered ->
            val triggers = listOfNotNull(static.completionProvider?.triggerCharacters) + registered.mapNotNull { it?.triggerCharacters }
            // Trigger strings longer than one character are dropped: `.` and `::` give just `.`. A
            // server that completes without triggers gives an empty list and is still offered;
            // only no completion gives null.
            triggers.flatten().mapNotNull { it.singleOrNull() }.takeIf { static.completionProvider != null || registered.isNotEmpty() }
        }
        val documentColor = ServerFeature<Nothing>({ it.colorProvider?.let { provider -> provider.isRight || provider.left } == true })
        val documentLink = ServerFeature<Nothing>({ it.documentLinkProvider != null })
        val documentLinkResolve = ServerFeature<Nothing>({ it.documentLinkProvider?.resolveProvider == true })

        /** Full semantic tokens, announced statically or registered (the static options are the first registration's). */
        val semanticTokens = ServerFeature({ false }, ServerRequests.TextDocument.semanticTokens) {
            // Full must be `true` or options; a server with only range tokens is not offered.
            it?.full?.let { full -> full.isRight || full.left } == true
        }
        /**
         * Delta needs full given as options with delta true.
         */
        val semanticTokensDelta = ServerFeature({ false }, ServerRequests.TextDocument.semanticTokens) { it?.full?.right?.delta == true }
        /**
         * Also offered by a definition registration, whatever its options.
         */
        val goToDefinition = ServerFeature({ it.definitionProvider.isOffered }, ServerRequests.TextDocument.definition)
        val typeDefinition = ServerFeature({ it.typeDefinitionProvider.isOffered }, ServerRequests.TextDocument.typeDefinition)
        val implementation = ServerFeature({ it.implementationProvider.isOffered }, ServerRequests.TextDocument.implementation)
        val references = ServerFeature<Nothing>({ it.referencesProvider.isOffered })
        val rename = ServerFeature<Nothing>({ it.renameProvider.isOffered })
        /**
         * Only the options form carries prepareProvider; `true` alone means rename without
         * prepare.
         */
        val prepareRename = ServerFeature<Nothing>({ it.renameProvider?.right?.prepareProvider == true })
        val linkedEditingRange = ServerFeature<Nothing>({ it.linkedEditingRangeProvider.isOffered })
        val documentHighlight = ServerFeature<Nothing>({ it.documentHighlightProvider.isOffered })
        val callHierarchy = ServerFeature<Nothing>({ it.callHierarchyProvider.isOffered })
        val typeHierarchyPrepare = ServerFeature<Nothing>({ it.typeHierarchyProvider.isOffered })
        val formatting = ServerFeature<Nothing>({ it.documentFormattingProvider.isOffered })
        val rangeFormatting = ServerFeature<Nothing>({ it.documentRangeFormattingProvider.isOffered })

        /** The trigger characters of on-type formatting: the static options, else those of the first registration. */
        val onTypeFormatting = ServerValueFeature(ServerRequests.TextDocument.onTypeFormatting) { static, registered ->
            static.documentOnTypeFormattingProvider
                ?: registered.firstOrNull()?.let { DocumentOnTypeFormattingOptions(it.firstTriggerCharacter, it.moreTriggerCharacter) }
        }
    }

    object Workspace {
        /**
         * Only providers that report workspace diagnostics count, static or registered.
         */
        val diagnostic = ServerFeature({ it.diagnosticProvider?.isWorkspaceDiagnostics == true }, ServerRequests.TextDocument.diagnostic) {
            it?.isWorkspaceDiagnostics == true
        }
        val workspaceSymbol = ServerFeature({ it.workspaceSymbolProvider.isOffered }, ServerRequests.Workspace.symbol)
        /**
         * Change notifications are wanted where the value is `true` or a string.
         */
        val didChangeWorkspaceFolders = ServerFeature(
            { it.workspace?.workspaceFolders?.changeNotifications?.let { notify -> notify.isLeft || notify.right } == true },
            ServerRequests.Workspace.didChangeWorkspaceFolders,
        )
    }
}

/** The kind of `didChange` sync; a plain kind stands for open/close, change and save notifications. */
private val ServerCapabilities.syncKind: TextDocumentSyncKind
    get() = textDocumentSync?.let { if (it.isLeft) it.left else it.right.change } ?: TextDocumentSyncKind.None

/**
 * Null where the server wants no didSave.
 */
private val ServerCapabilities.saveOptions: SaveOptions?
    get() = textDocumentSync?.let { sync ->
        when {
            // A bare kind other than None means save without text; in the options form `true`
            // means without text, options are taken as given, and `false` or absent gives null.
            sync.isLeft -> SaveOptions(false).takeIf { sync.left != TextDocumentSyncKind.None }
            else -> sync.right.save?.let { save -> if (save.isLeft) SaveOptions(false).takeIf { save.left } else save.right }
        }
    }

/** Whether a provider capability (`true` or options) is announced. */
private val Either<Boolean, *>?.isOffered: Boolean
    get() = this != null && (isRight || left)
