package dev.j_a.ide.lsp.api.descriptor.customization

/** How the rename dialog checks the name the user enters. */
open class ClientRenameSupport {
    /** Why [newName] cannot replace [oldName] (HTML), null where it can; by default the server judges every name. */
    open fun getValidationMessage(oldName: String, newName: String): String? = null
}
