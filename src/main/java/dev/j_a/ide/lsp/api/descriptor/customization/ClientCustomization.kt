/*
 * Bundles the presentation hooks of one language server, with one open property per feature. Each
 * property defaults to a new instance of that feature's open base class. A descriptor supplies
 * this object through clientCustomization. To tailor one feature, subclass this class and override
 * only that property with a subclass of the feature class; every other feature keeps its default.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.api.features.semanticToken.SemanticHighlightingClientSupport

/** How the IDE presents the features of one server; a descriptor overrides the parts it tailors. */
open class ClientCustomization {
    open val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val markupSupport: ClientMarkupSupport = ClientMarkupSupport()
    /**
     * The shown language syntax defaults build their own ClientWordSelectionSupport instead of
     * reading this property, so overriding it alone leaves their word ranges unchanged.
     */
    open val wordSelectionSupport: ClientWordSelectionSupport = ClientWordSelectionSupport()
    /**
     * Its diagnosticTextRange does not read the property above; it receives the word selection as
     * a parameter and only uses it to widen an empty range to the word there.
     */
    open val diagnostics: ClientDiagnosticsSupport = ClientDiagnosticsSupport()
    open val codeActionSupport: ClientCodeActionSupport = ClientCodeActionSupport()
    open val documentationSupport: ClientDocumentationSupport = ClientDocumentationSupport()
    open val signatureHelp: ClientSignatureHelpSupport = ClientSignatureHelpSupport()
    open val codeLensSupport: ClientCodeLensSupport = ClientCodeLensSupport()
    open val inlayHintSupport: ClientInlayHintSupport = ClientInlayHintSupport()
    open val symbolKindSupport: ClientSymbolKindSupport = ClientSymbolKindSupport()
    open val foldingSupport: ClientFoldingSupport = ClientFoldingSupport()
    open val completionSupport: ClientCompletionSupport = ClientCompletionSupport()
    open val documentColorSupport: ClientDocumentColorSupport = ClientDocumentColorSupport()
    open val documentLinkSupport: ClientDocumentLinkSupport = ClientDocumentLinkSupport()
    open val semanticTokenSupport: SemanticHighlightingClientSupport = SemanticHighlightingClientSupport()
    open val languageSyntaxSupport: ClientLanguageSyntaxSupport = ClientLanguageSyntaxSupport()
    open val navigationSupport: ClientNavigationSupport = ClientNavigationSupport()
    open val workspaceSymbolSupport: ClientWorkspaceSymbolSupport = ClientWorkspaceSymbolSupport()
    open val findUsagesSupport: ClientFindUsagesSupport = ClientFindUsagesSupport()
    open val renameSupport: ClientRenameSupport = ClientRenameSupport()
    open val callHierarchySupport: LanguageServerCallHierarchySupport = LanguageServerCallHierarchySupport()
    open val typeHierarchySupport: LanguageServerTypeHierarchySupport = LanguageServerTypeHierarchySupport()
    open val formattingSupport: ClientFormattingSupport = ClientFormattingSupport()
}
