/*
 * Maps each textDocument method of an lsp4j TextDocumentService one to one onto a suspend
 * function, through the two helpers of SuspendingServiceAdapter. Notifications go through notify
 * and return once the delegate call has returned. Requests go through get, which switches to the
 * dispatcher and awaits the delegate's future. When the caller is cancelled, get cancels that
 * future and reports any work-done token of the params. Nothing is cached or changed on the way:
 * params pass through as given, and results come back in lsp4j's own types.
 */
package dev.j_a.ide.lsp.kotlin.services

import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import kotlinx.coroutines.CoroutineDispatcher
import org.eclipse.lsp4j.CallHierarchyIncomingCall
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCall
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeRequestParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * The `textDocument/` requests and notifications of a language server as suspend functions.
 */
class SuspendingTextDocumentService(
    delegate: TextDocumentService,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : SuspendingServiceAdapter<TextDocumentService>(delegate, cancellationListener, dispatcher) {
    /**
     * Each notification suspends until the delegate has returned. So notifications sent one after
     * another from one coroutine reach the delegate in that order, such as didOpen before
     * didChange and didClose.
     */
    suspend fun didOpen(params: DidOpenTextDocumentParams) = notify { delegate.didOpen(params) }
    suspend fun didChange(params: DidChangeTextDocumentParams) = notify { delegate.didChange(params) }
    suspend fun didClose(params: DidCloseTextDocumentParams) = notify { delegate.didClose(params) }
    suspend fun didSave(params: DidSaveTextDocumentParams) = notify { delegate.didSave(params) }
    /**
     * Only willSave is wrapped, matching the default capabilities, which claim willSave but not
     * willSaveWaitUntil.
     */
    suspend fun willSave(params: WillSaveTextDocumentParams) = notify { delegate.willSave(params) }

    /**
     * The left side is a bare item list. The right side is a CompletionList whose isIncomplete
     * flag and item defaults (edit range, insert text format) apply to all its items.
     */
    suspend fun completion(params: CompletionParams): Either<List<CompletionItem>, CompletionList>? =
        get(params) { delegate.completion(params) }

    /**
     * A CompletionItem is not WorkDoneProgressParams, so get reports no token when this call is
     * cancelled. The same holds for the other resolve calls below, which take a code action, code
     * lens, document link or inlay hint.
     */
    suspend fun resolveCompletionItem(params: CompletionItem): CompletionItem =
        get(params) { delegate.resolveCompletionItem(params) }

    suspend fun hover(params: HoverParams): Hover? = get(params) { delegate.hover(params) }

    suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp? =
        get(params) { delegate.signatureHelp(params) }

    /**
     * The left side holds plain Locations, the right side LocationLinks with origin and target
     * ranges. The default capabilities allow links, so callers must handle both; the same holds
     * for typeDefinition and implementation.
     */
    suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>? =
        get(params) { delegate.definition(params) }

    suspend fun typeDefinition(params: TypeDefinitionParams): Either<List<Location>, List<LocationLink>>? =
        get(params) { delegate.typeDefinition(params) }

    suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>>? =
        get(params) { delegate.implementation(params) }

    suspend fun references(params: ReferenceParams): List<Location>? = get(params) { delegate.references(params) }

    suspend fun documentHighlight(params: DocumentHighlightParams): List<DocumentHighlight>? =
        get(params) { delegate.documentHighlight(params) }

    /**
     * Each element is either flat SymbolInformation (left) or a DocumentSymbol tree node with
     * children (right).
     */
    suspend fun documentSymbol(params: DocumentSymbolParams): List<Either<SymbolInformation, DocumentSymbol>>? =
        get(params) { delegate.documentSymbol(params) }

    /**
     * The left side is a bare Command, the right side a CodeAction whose edit may be missing until
     * resolveCodeAction returns it.
     */
    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>>? =
        get(params) { delegate.codeAction(params) }

    suspend fun resolveCodeAction(params: CodeAction): CodeAction? = get(params) { delegate.resolveCodeAction(params) }

    /**
     * Lenses may come without a command; resolveCodeLens fills one lens at a time.
     */
    suspend fun codeLens(params: CodeLensParams): List<CodeLens>? = get(params) { delegate.codeLens(params) }

    suspend fun resolveCodeLens(params: CodeLens): CodeLens? = get(params) { delegate.resolveCodeLens(params) }

    suspend fun formatting(params: DocumentFormattingParams): List<TextEdit>? =
        get(params) { delegate.formatting(params) }

    suspend fun rangeFormatting(params: DocumentRangeFormattingParams): List<TextEdit>? =
        get(params) { delegate.rangeFormatting(params) }

    suspend fun onTypeFormatting(params: DocumentOnTypeFormattingParams): List<TextEdit>? =
        get(params) { delegate.onTypeFormatting(params) }

    suspend fun rename(params: RenameParams): WorkspaceEdit? = get(params) { delegate.rename(params) }

    /**
     * The left side is the range to rename, the middle a range plus placeholder text, and the
     * right a flag asking the client to pick its own default range. A null result means no rename
     * is possible at this position.
     */
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        get(params) { delegate.prepareRename(params) }

    /**
     * The ranges that are edited together, with an optional word pattern; null when there are none
     * at the position.
     */
    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
        get(params) { delegate.linkedEditingRange(params) }

    suspend fun documentLink(params: DocumentLinkParams): List<DocumentLink>? =
        get(params) { delegate.documentLink(params) }

    suspend fun documentLinkResolve(params: DocumentLink): DocumentLink? = get(params) { delegate.documentLinkResolve(params) }

    /**
     * colorPresentation then takes one color and range from this result and returns the ways that
     * color can be written as text.
     */
    suspend fun documentColor(params: DocumentColorParams): List<ColorInformation> =
        get(params) { delegate.documentColor(params) }

    suspend fun colorPresentation(params: ColorPresentationParams): List<ColorPresentation>? =
        get(params) { delegate.colorPresentation(params) }

    suspend fun foldingRange(params: FoldingRangeRequestParams): List<FoldingRange>? =
        get(params) { delegate.foldingRange(params) }

    /**
     * Hierarchies take two steps. Prepare returns the items at a position; supertypes or subtypes
     * take one such item and return the next level, repeated once per level. Call hierarchy below
     * works the same way with incoming and outgoing calls.
     */
    suspend fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): List<TypeHierarchyItem>? =
        get(params) { delegate.prepareTypeHierarchy(params) }

    suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): List<TypeHierarchyItem>? =
        get(params) { delegate.typeHierarchySupertypes(params) }

    suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): List<TypeHierarchyItem>? =
        get(params) { delegate.typeHierarchySubtypes(params) }

    suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): List<CallHierarchyItem>? =
        get(params) { delegate.prepareCallHierarchy(params) }

    suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): List<CallHierarchyIncomingCall>? =
        get(params) { delegate.callHierarchyIncomingCalls(params) }

    suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): List<CallHierarchyOutgoingCall>? =
        get(params) { delegate.callHierarchyOutgoingCalls(params) }

    suspend fun selectionRange(params: SelectionRangeParams): List<SelectionRange>? =
        get(params) { delegate.selectionRange(params) }

    /**
     * A full result may carry a resultId. semanticTokensFullDelta sends it back as
     * previousResultId and gets either a full set (left) or edits to that earlier data array
     * (right).
     */
    suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens =
        get(params) { delegate.semanticTokensFull(params) }

    suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): Either<SemanticTokens, SemanticTokensDelta> =
        get(params) { delegate.semanticTokensFullDelta(params) }

    /**
     * Hints may leave out the tooltip, text edits and label part details announced as resolvable;
     * resolveInlayHint fills them in for one hint.
     */
    suspend fun inlayHint(params: InlayHintParams): List<InlayHint>? = get(params) { delegate.inlayHint(params) }

    suspend fun resolveInlayHint(params: InlayHint): InlayHint? = get(params) { delegate.resolveInlayHint(params) }

    /**
     * The report is either full (items plus an optional resultId) or unchanged; an unchanged
     * report only fits a request that carried a previousResultId.
     */
    suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport =
        get(params) { delegate.diagnostic(params) }
}
