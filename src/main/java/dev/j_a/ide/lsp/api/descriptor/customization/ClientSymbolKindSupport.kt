/*
 * Maps each LSP symbol kind to a platform node icon for the structure view and symbol lists, with
 * related kinds sharing one icon; overriding icon can change any mapping.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.icons.AllIcons
import org.eclipse.lsp4j.SymbolKind
import javax.swing.Icon

/** The icons of the symbols of a server, by their kind, in the structure view and the symbol lists. */
open class ClientSymbolKindSupport {
    open fun icon(kind: SymbolKind): Icon = when (kind) {
        SymbolKind.Module -> AllIcons.Nodes.Module
        SymbolKind.Namespace, SymbolKind.Package -> AllIcons.Nodes.Package
        SymbolKind.Class, SymbolKind.Struct, SymbolKind.Object -> AllIcons.Nodes.Class
        SymbolKind.Interface -> AllIcons.Nodes.Interface
        SymbolKind.Enum -> AllIcons.Nodes.Enum
        SymbolKind.Method, SymbolKind.Constructor, SymbolKind.Operator -> AllIcons.Nodes.Method
        SymbolKind.Function -> AllIcons.Nodes.Function
        SymbolKind.Property, SymbolKind.Key, SymbolKind.Event -> AllIcons.Nodes.Property
        SymbolKind.Field, SymbolKind.EnumMember -> AllIcons.Nodes.Field
        SymbolKind.Constant -> AllIcons.Nodes.Constant
        SymbolKind.TypeParameter -> AllIcons.Nodes.Parameter
        // File gets an empty node. Every kind not listed (Variable, String, Number, Boolean, Array
        // and Null) falls to the variable icon.
        SymbolKind.File -> AllIcons.Nodes.EmptyNode
        else -> AllIcons.Nodes.Variable
    }
}
