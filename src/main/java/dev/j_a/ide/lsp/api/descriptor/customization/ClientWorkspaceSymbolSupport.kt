package dev.j_a.ide.lsp.api.descriptor.customization

import org.eclipse.lsp4j.SymbolKind

/** Which workspace symbols of a server the go-to popups list: the types in Go to Class, the other symbols in Go to Symbol. */
open class ClientWorkspaceSymbolSupport {
    open fun showInGotoClass(kind: SymbolKind?): Boolean = kind in TYPE_KINDS

    /**
     * A null kind is not in the set, so it appears here. Each symbol shows in exactly one of the
     * two popups.
     */
    open fun showInGotoSymbol(kind: SymbolKind?): Boolean = kind !in TYPE_KINDS

    private companion object {
        val TYPE_KINDS = setOf(SymbolKind.Class, SymbolKind.Interface, SymbolKind.Enum, SymbolKind.Struct)
    }
}
