/*
 * Defines typed keys for LSP requests and notifications, so that the IDE can look up
 * registrations, options and timeouts by key. Each key pairs a method name with the class used to
 * read the options of a dynamic registration, a response timeout and a lookup of the matching
 * static capability. ServerRequestWithResponse only adds parameter and result types on top of the
 * base class, so lookups by registration can use the base type. The nested objects group the keys
 * by LSP area, and each key is a single instance held in an object property.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.CodeLensRegistrationOptions
import org.eclipse.lsp4j.CompletionRegistrationOptions
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DefinitionRegistrationOptions
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingRegistrationOptions
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationsServerCapabilities
import org.eclipse.lsp4j.ImplementationRegistrationOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InlayHintRegistrationOptions
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentChangeRegistrationOptions
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.TextDocumentSaveRegistrationOptions
import org.eclipse.lsp4j.TypeDefinitionRegistrationOptions
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbolRegistrationOptions
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * An LSP request or notification sent to a server, by its [method]. A server may register it dynamically
 * with options of type [O] ([optionsType], null when it takes none). The IDE waits at most [timeout] for an
 * answer where it waits for one. [staticOptions] are the options a server announces in its static capabilities;
 * they come before those of its registrations.
 */
open class ServerRequest<O>(
    val method: String,
    val optionsType: Class<*>?,
    val timeout: Duration = 10.seconds,
    val staticOptions: (ServerCapabilities) -> O? = { null },
) {
    // Returns only the method name, so that logs and messages show keys such as
    // textDocument/didOpen.
    override fun toString(): String = method
}

/** A request with parameters [P] that a server answers with [R] (a notification: [Nothing]). */
class ServerRequestWithResponse<P, out R, O>(
    method: String,
    optionsType: Class<*>?,
    timeout: Duration = 10.seconds,
    staticOptions: (ServerCapabilities) -> O? = { null },
) : ServerRequest<O>(method, optionsType, timeout, staticOptions)

/** The requests whose registrations, options and timeouts the IDE looks up. */
object ServerRequests {
    // Both lifecycle keys have a null optionsType and use Nothing as their options type, so the
    // default staticOptions lookup always yields null for them.
    object Lifecycle {
        /**
         * Waits 30 seconds for the initialize answer, three times the 10-second default that the
         * text-document and workspace keys keep.
         */
        val initialize = ServerRequestWithResponse<InitializeParams, InitializeResult, Nothing>("initialize", null, 30.seconds)
        /**
         * Shutdown takes no parameters, hence Nothing?, and gets 5 seconds, half the default.
         */
        val shutdown = ServerRequestWithResponse<Nothing?, Any?, Nothing>("shutdown", null, 5.seconds)
    }

    // The options type of each key here is its own registration options class, and all keys except
    // semanticTokens keep the default staticOptions, so their options can come only from dynamic
    // registrations.
    object TextDocument {
        val didOpen = ServerRequest<TextDocumentRegistrationOptions>("textDocument/didOpen", TextDocumentRegistrationOptions::class.java)
        val didChange = ServerRequest<TextDocumentChangeRegistrationOptions>("textDocument/didChange", TextDocumentChangeRegistrationOptions::class.java)
        val willSave = ServerRequest<TextDocumentRegistrationOptions>("textDocument/willSave", TextDocumentRegistrationOptions::class.java)
        val didSave = ServerRequest<TextDocumentSaveRegistrationOptions>("textDocument/didSave", TextDocumentSaveRegistrationOptions::class.java)
        val codeAction = ServerRequest<CodeActionRegistrationOptions>("textDocument/codeAction", CodeActionRegistrationOptions::class.java)
        val diagnostic = ServerRequest<DiagnosticRegistrationOptions>("textDocument/diagnostic", DiagnosticRegistrationOptions::class.java)
        val inlayHint = ServerRequest<InlayHintRegistrationOptions>("textDocument/inlayHint", InlayHintRegistrationOptions::class.java)
        val codeLens = ServerRequest<CodeLensRegistrationOptions>("textDocument/codeLens", CodeLensRegistrationOptions::class.java)
        val completion = ServerRequest<CompletionRegistrationOptions>("textDocument/completion", CompletionRegistrationOptions::class.java)
        /**
         * The options type is inferred from the lambda, which reads semanticTokensProvider, so a
         * server that announces semantic tokens in its static capabilities has options without
         * registering anything.
         */
        val semanticTokens = ServerRequest("textDocument/semanticTokens", SemanticTokensWithRegistrationOptions::class.java) { it.semanticTokensProvider }
        val definition = ServerRequest<DefinitionRegistrationOptions>("textDocument/definition", DefinitionRegistrationOptions::class.java)
        val typeDefinition = ServerRequest<TypeDefinitionRegistrationOptions>("textDocument/typeDefinition", TypeDefinitionRegistrationOptions::class.java)
        val implementation = ServerRequest<ImplementationRegistrationOptions>("textDocument/implementation", ImplementationRegistrationOptions::class.java)
        val onTypeFormatting = ServerRequest<DocumentOnTypeFormattingRegistrationOptions>(
            "textDocument/onTypeFormatting", DocumentOnTypeFormattingRegistrationOptions::class.java
        )
    }

    object Workspace {
        val didChangeWatchedFiles = ServerRequest<DidChangeWatchedFilesRegistrationOptions>(
            "workspace/didChangeWatchedFiles", DidChangeWatchedFilesRegistrationOptions::class.java
        )
        /**
         * Has no options class, so a registration of this method carries no options to read, and
         * with Nothing as O its static options are always null.
         */
        val didChangeWorkspaceFolders = ServerRequest<Nothing>("workspace/didChangeWorkspaceFolders", null)
        val symbol = ServerRequest<WorkspaceSymbolRegistrationOptions>("workspace/symbol", WorkspaceSymbolRegistrationOptions::class.java)
        /**
         * The will-requests return a WorkspaceEdit, while the did-notifications below use Nothing
         * because they get no answer. All six keys read their static options through
         * fileOperation. For example, a server whose capabilities hold only
         * workspace.fileOperations.willRename gets those options for willRenameFiles and null for
         * the other five keys.
         */
        val willCreateFiles = fileOperation<CreateFilesParams, WorkspaceEdit>("workspace/willCreateFiles") { it.willCreate }
        val willDeleteFiles = fileOperation<DeleteFilesParams, WorkspaceEdit>("workspace/willDeleteFiles") { it.willDelete }
        val willRenameFiles = fileOperation<RenameFilesParams, WorkspaceEdit>("workspace/willRenameFiles") { it.willRename }
        val didCreateFiles = fileOperation<CreateFilesParams, Nothing>("workspace/didCreateFiles") { it.didCreate }
        val didDeleteFiles = fileOperation<DeleteFilesParams, Nothing>("workspace/didDeleteFiles") { it.didDelete }
        val didRenameFiles = fileOperation<RenameFilesParams, Nothing>("workspace/didRenameFiles") { it.didRename }

        /** A file operation that a server announces in `workspace.fileOperations` or registers, with the files it wants. */
        private fun <P, R> fileOperation(method: String, options: (FileOperationsServerCapabilities) -> FileOperationOptions?) =
            ServerRequestWithResponse<P, R, FileOperationOptions?>(method, FileOperationOptions::class.java) { capabilities ->
                capabilities.workspace?.fileOperations?.let(options)
            }
    }
}
