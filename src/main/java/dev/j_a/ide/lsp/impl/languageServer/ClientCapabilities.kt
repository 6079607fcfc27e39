package dev.j_a.ide.lsp.impl.languageServer

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DocumentSymbolCapabilities
import org.eclipse.lsp4j.ExecuteCommandCapabilities
import org.eclipse.lsp4j.FoldingRangeCapabilities
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities
import org.eclipse.lsp4j.GeneralClientCapabilities
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.ResourceOperationKind
import org.eclipse.lsp4j.SelectionRangeCapabilities
import org.eclipse.lsp4j.ShowDocumentCapabilities
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolKindCapabilities
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEditCapabilities

/**
 * The capabilities the IDE announces before a descriptor customizes them: document synchronization, pushed
 * diagnostics (passed on to [dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener]), pulled
 * diagnostics, code actions, the workspace requests it serves (edits, configuration, folders, watched files,
 * diagnostic refreshes) and the window requests.
 */
fun createDefaultClientCapabilities(): ClientCapabilities = ClientCapabilities().apply {
    general = GeneralClientCapabilities().apply { positionEncodings = listOf("utf-16", "utf-8", "utf-32") }
    textDocument = TextDocumentClientCapabilities().apply {
        synchronization = SynchronizationCapabilities(true, false, true, true)
        publishDiagnostics = PublishDiagnosticsCapabilities().apply {
            setTagSupport(DiagnosticsTagSupport(listOf(DiagnosticTag.Unnecessary, DiagnosticTag.Deprecated)))
            versionSupport = true
        }
        diagnostic = DiagnosticCapabilities()
        codeAction = CodeActionCapabilities().apply {
            codeActionLiteralSupport = CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(CODE_ACTION_KINDS))
            isPreferredSupport = true
            disabledSupport = true
            dataSupport = true
            resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
        }
        documentSymbol = DocumentSymbolCapabilities(SymbolKindCapabilities(SymbolKind.entries)).apply { hierarchicalDocumentSymbolSupport = true }
        foldingRange = FoldingRangeCapabilities().apply { foldingRange = FoldingRangeSupportCapabilities(true) }
        selectionRange = SelectionRangeCapabilities()
    }
    workspace = WorkspaceClientCapabilities().apply {
        applyEdit = true
        workspaceEdit = WorkspaceEditCapabilities().apply {
            documentChanges = true
            resourceOperations = listOf(ResourceOperationKind.Create, ResourceOperationKind.Rename, ResourceOperationKind.Delete)
        }
        didChangeWatchedFiles = DidChangeWatchedFilesCapabilities(true).apply { relativePatternSupport = true }
        workspaceFolders = true
        configuration = true
        executeCommand = ExecuteCommandCapabilities()
        diagnostics = DiagnosticWorkspaceCapabilities(true)
    }
    window = WindowClientCapabilities().apply {
        workDoneProgress = true
        showMessage = WindowShowMessageRequestCapabilities()
        showDocument = ShowDocumentCapabilities(true)
    }
}

private val CODE_ACTION_KINDS = listOf(
    CodeActionKind.Empty, CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.RefactorExtract, CodeActionKind.RefactorInline,
    CodeActionKind.RefactorRewrite, CodeActionKind.Source, CodeActionKind.SourceOrganizeImports, CodeActionKind.SourceFixAll,
)
