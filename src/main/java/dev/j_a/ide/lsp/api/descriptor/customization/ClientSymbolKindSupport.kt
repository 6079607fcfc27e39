package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.icons.AllIcons
import org.eclipse.lsp4j.SymbolKind
import javax.swing.Icon

/** How the symbols of a server are shown, by their kind. */
open class ClientSymbolKindSupport {
    /** The icon of a symbol of [kind]. */
    open fun icon(kind: SymbolKind): Icon = when (kind) {
        SymbolKind.Class, SymbolKind.Struct -> AllIcons.Nodes.Class
        SymbolKind.Interface -> AllIcons.Nodes.Interface
        SymbolKind.Enum -> AllIcons.Nodes.Enum
        SymbolKind.Method, SymbolKind.Constructor -> AllIcons.Nodes.Method
        SymbolKind.Function -> AllIcons.Nodes.Function
        SymbolKind.Field, SymbolKind.EnumMember -> AllIcons.Nodes.Field
        SymbolKind.Property -> AllIcons.Nodes.Property
        SymbolKind.Variable -> AllIcons.Nodes.Variable
        SymbolKind.Constant -> AllIcons.Nodes.Constant
        SymbolKind.File, SymbolKind.Module, SymbolKind.Namespace, SymbolKind.Package -> AllIcons.Nodes.Package
        else -> AllIcons.Nodes.EmptyNode
    }
}
