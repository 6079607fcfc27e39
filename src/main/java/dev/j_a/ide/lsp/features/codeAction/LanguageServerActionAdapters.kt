/*
 * Turns one LSP code action response item, which the server sends as either a bare Command or a
 * full CodeAction, into the matching adapter, keeping the configuration id with it.
 */
package dev.j_a.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

object LanguageServerActionAdapters {
    @JvmStatic
    fun of(
        configurationId: LanguageServerConfigurationId,
        action: Either<Command, CodeAction>,
    ): LanguageServerActionAdapter =
        when {
            // The left side holds a bare command, which gets the command adapter.
            action.isLeft -> LanguageServerCommandAdapter(configurationId, action.left)
            // The right side holds a full CodeAction, which may carry an edit, a command or both.
            action.isRight -> LanguageServerCodeActionAdapter(configurationId, action.right)
            else -> error("Unexpected action type $action")
        }
}
