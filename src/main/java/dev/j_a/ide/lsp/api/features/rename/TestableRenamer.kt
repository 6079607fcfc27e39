package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run with the new name given, where the user would enter it. */
interface TestableRenamer {
    /**
     * Runs the rename to [newName] without asking the user for a name.
     */
    fun performRename(newName: String)
}
