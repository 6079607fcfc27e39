/*
 * Builds a new lsp4j ClientCapabilities tree on every call from nested apply blocks, filling the
 * general, textDocument, workspace and window sections in turn; only the options set here are
 * claimed. Several flags must agree with code elsewhere in this document. The refresh flags for
 * diagnostics, inlay hints, code lenses and semantic tokens match the refresh requests
 * LanguageClientAdapter serves. The willSave flag without willSaveWaitUntil matches the
 * notifications SuspendingTextDocumentService sends.
 */
package dev.j_a.ide.lsp.impl.languageServer

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier
import dev.j_a.ide.lsp.semanticTokens.SemanticTokenConfiguration
import org.eclipse.lsp4j.CallHierarchyCapabilities
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.CodeLensCapabilities
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities
import org.eclipse.lsp4j.ColorProviderCapabilities
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.CompletionItemCapabilities
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities
import org.eclipse.lsp4j.CompletionItemTag
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities
import org.eclipse.lsp4j.CompletionListCapabilities
import org.eclipse.lsp4j.DefinitionCapabilities
import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DocumentHighlightCapabilities
import org.eclipse.lsp4j.DocumentLinkCapabilities
import org.eclipse.lsp4j.DocumentSymbolCapabilities
import org.eclipse.lsp4j.ExecuteCommandCapabilities
import org.eclipse.lsp4j.FoldingRangeCapabilities
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities
import org.eclipse.lsp4j.FormattingCapabilities
import org.eclipse.lsp4j.GeneralClientCapabilities
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.ImplementationCapabilities
import org.eclipse.lsp4j.InlayHintCapabilities
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.OnTypeFormattingCapabilities
import org.eclipse.lsp4j.ParameterInformationCapabilities
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.RangeFormattingCapabilities
import org.eclipse.lsp4j.ReferencesCapabilities
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.ResourceOperationKind
import org.eclipse.lsp4j.SelectionRangeCapabilities
import org.eclipse.lsp4j.SemanticTokensCapabilities
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull
import org.eclipse.lsp4j.SemanticTokensWorkspaceCapabilities
import org.eclipse.lsp4j.ShowDocumentCapabilities
import org.eclipse.lsp4j.SignatureHelpCapabilities
import org.eclipse.lsp4j.SignatureInformationCapabilities
import org.eclipse.lsp4j.SymbolCapabilities
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolKindCapabilities
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TokenFormat
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TypeDefinitionCapabilities
import org.eclipse.lsp4j.TypeHierarchyCapabilities
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities

/**
 * The capabilities the IDE announces before a descriptor customizes them: document synchronization, pushed
 * diagnostics (passed on to [dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener]), pulled
 * diagnostics, code actions, hover, signature help, navigation (definitions as links, workspace symbols, call and type hierarchies), the
 * workspace requests it serves (edits, configuration, folders, watched files, diagnostic refreshes) and the
 * window requests. Also colours, document links and semantic tokens.
 */
fun createDefaultClientCapabilities(): ClientCapabilities = ClientCapabilities().apply {
    // The spec has the client list position encodings in decreasing preference, with utf-16 first
    // here; the server picks one and reports it in its initialize result, and position offsets
    // must then be counted in that encoding.
    general = GeneralClientCapabilities().apply { positionEncodings = listOf("utf-16", "utf-8", "utf-32") }
    textDocument = TextDocumentClientCapabilities().apply {
        // Arguments in order: willSave true, willSaveWaitUntil false, didSave true, dynamic
        // registration true, so the server may register its synchronization options at runtime.
        synchronization = SynchronizationCapabilities(true, false, true, true)
        publishDiagnostics = PublishDiagnosticsCapabilities().apply {
            // Only these two tags may appear on pushed diagnostics. With versionSupport, the
            // server states which document version a diagnostic set belongs to, so a set for an
            // older version can be told apart.
            setTagSupport(DiagnosticsTagSupport(listOf(DiagnosticTag.Unnecessary, DiagnosticTag.Deprecated)))
            versionSupport = true
        }
        // Pull diagnostics are claimed with no optional settings; the refresh request for them is
        // announced under workspace.diagnostics below.
        diagnostic = DiagnosticCapabilities()
        codeAction = CodeActionCapabilities().apply {
            // Code actions may come back as CodeAction literals of the kinds in CODE_ACTION_KINDS;
            // without literal support the spec has servers answer with bare commands only.
            codeActionLiteralSupport = CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(CODE_ACTION_KINDS))
            isPreferredSupport = true
            disabledSupport = true
            dataSupport = true
            // A server may leave out a code action's edit and fill it in on codeAction/resolve,
            // which SuspendingTextDocumentService.resolveCodeAction sends.
            resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
        }
        // Markdown is listed first, so it is the preferred hover format; the second argument turns
        // dynamic registration off.
        hover = HoverCapabilities(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT), false)
        // The first argument holds the documentation formats and parameter options, and the second
        // turns dynamic registration off. contextSupport lets a request carry how signature help
        // was triggered and the help shown before.
        signatureHelp = SignatureHelpCapabilities(
            SignatureInformationCapabilities(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT)).apply {
                // labelOffsetSupport: a parameter label may be given as start and end offsets into
                // the signature label instead of a substring.
                parameterInformation = ParameterInformationCapabilities(true)
                activeParameterSupport = true
            },
            false,
        ).apply { contextSupport = true }
        // These properties may be left out of textDocument/inlayHint results and filled in later
        // by inlayHint/resolve.
        inlayHint = InlayHintCapabilities().apply {
            resolveSupport = InlayHintResolveSupportCapabilities(listOf("tooltip", "textEdits", "label.tooltip", "label.location", "label.command"))
        }
        codeLens = CodeLensCapabilities()
        // Every lsp4j SymbolKind is accepted, and symbols may come back as a DocumentSymbol tree
        // instead of flat SymbolInformation.
        documentSymbol = DocumentSymbolCapabilities(SymbolKindCapabilities(SymbolKind.entries)).apply { hierarchicalDocumentSymbolSupport = true }
        // The inner flag allows folding ranges to carry collapsedText, the text shown in place of
        // a folded range.
        foldingRange = FoldingRangeCapabilities().apply { foldingRange = FoldingRangeSupportCapabilities(true) }
        selectionRange = SelectionRangeCapabilities()
        colorProvider = ColorProviderCapabilities()
        documentLink = DocumentLinkCapabilities().apply { tooltipSupport = true }
        // tokens in the relative format, the full ones or their changes since the last result
        semanticTokens = SemanticTokensCapabilities(
            SemanticTokensClientCapabilitiesRequests(SemanticTokensClientCapabilitiesRequestsFull(true)),
            SemanticTokenConfiguration.standardTokenTypes.toList(),
            SemanticTokenModifier.entries.map { it.value },
            listOf(TokenFormat.Relative),
        )
        // what the completion items may carry: snippets, insert/replace edits, label details, deprecation,
        // documentation (markdown too) resolved later, and list defaults for the edit range and text format
        completion = CompletionCapabilities(CompletionItemCapabilities(true).apply {
            insertReplaceSupport = true
            labelDetailsSupport = true
            deprecatedSupport = true
            tagSupport = CompletionItemTagSupportCapabilities(listOf(CompletionItemTag.Deprecated))
            // Only documentation is announced as resolvable, so every other property must already
            // be on the item from the first response;
            // SuspendingTextDocumentService.resolveCompletionItem fetches it.
            resolveSupport = CompletionItemResolveSupportCapabilities(listOf("documentation"))
            documentationFormat = listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT)
        }).apply {
            // contextSupport: each completion request carries how completion was triggered, such
            // as a trigger character.
            contextSupport = true
            // A CompletionList may set editRange and insertTextFormat once for all its items; an
            // item's own value takes precedence over the list default.
            completionList = CompletionListCapabilities(listOf("editRange", "insertTextFormat"))
        }
        // Arguments: dynamic registration, then linkSupport. With links, the server may answer
        // with LocationLink lists, the right side of the Either returned by
        // SuspendingTextDocumentService.definition. The same holds for the type definition and
        // implementation lines that follow.
        definition = DefinitionCapabilities(true, true)
        typeDefinition = TypeDefinitionCapabilities(true, true)
        implementation = ImplementationCapabilities(true, true)
        callHierarchy = CallHierarchyCapabilities()
        typeHierarchy = TypeHierarchyCapabilities()
        formatting = FormattingCapabilities()
        rangeFormatting = RangeFormattingCapabilities()
        onTypeFormatting = OnTypeFormattingCapabilities()
        references = ReferencesCapabilities()
        // prepareSupport true, dynamic registration false: the client may send
        // textDocument/prepareRename to check a position before renaming.
        rename = RenameCapabilities(true, false)
        linkedEditingRange = LinkedEditingRangeCapabilities()
        documentHighlight = DocumentHighlightCapabilities()
    }
    workspace = WorkspaceClientCapabilities().apply {
        applyEdit = true
        workspaceEdit = WorkspaceEditCapabilities().apply {
            documentChanges = true
            // Workspace edits may come as documentChanges holding versioned text edits mixed with
            // create, rename and delete file operations, applied in their listed order.
            resourceOperations = listOf(ResourceOperationKind.Create, ResourceOperationKind.Rename, ResourceOperationKind.Delete)
        }
        // The argument is dynamic registration. Watchers come through client/registerCapability,
        // which LanguageClientAdapter.registerCapability serves, and their patterns may be
        // relative to a base folder.
        didChangeWatchedFiles = DidChangeWatchedFilesCapabilities(true).apply { relativePatternSupport = true }
        workspaceFolders = true
        configuration = true
        executeCommand = ExecuteCommandCapabilities()
        // Each true here is refreshSupport: the server may send the matching workspace refresh
        // request. LanguageClientAdapter answers that request only after its handler returns.
        diagnostics = DiagnosticWorkspaceCapabilities(true)
        inlayHint = InlayHintWorkspaceCapabilities(true)
        codeLens = CodeLensWorkspaceCapabilities(true)
        semanticTokens = SemanticTokensWorkspaceCapabilities(true)
        symbol = SymbolCapabilities().apply {
            symbolKind = SymbolKindCapabilities(SymbolKind.entries)
            // A workspace symbol may arrive without a range;
            // SuspendingWorkspaceService.resolveWorkspaceSymbol fetches it through
            // workspaceSymbol/resolve.
            resolveSupport = WorkspaceSymbolResolveSupportCapabilities(listOf("location.range"))
        }
    }
    window = WindowClientCapabilities().apply {
        // The server may start its own progress through window/workDoneProgress/create and report
        // it through $/progress, handled by LanguageClientAdapter.createProgress and
        // notifyProgress.
        workDoneProgress = true
        showMessage = WindowShowMessageRequestCapabilities()
        // The argument is support: the server may ask the client to open a document or URI through
        // window/showDocument.
        showDocument = ShowDocumentCapabilities(true)
    }
}

/**
 * The code action kinds announced under codeActionLiteralSupport, holding parent kinds such as
 * Refactor and Source next to their dotted sub-kinds.
 */
private val CODE_ACTION_KINDS = listOf(
    CodeActionKind.Empty, CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.RefactorExtract, CodeActionKind.RefactorInline,
    CodeActionKind.RefactorRewrite, CodeActionKind.Source, CodeActionKind.SourceOrganizeImports, CodeActionKind.SourceFixAll,
)
