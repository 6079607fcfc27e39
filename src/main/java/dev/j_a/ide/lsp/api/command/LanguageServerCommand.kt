package dev.j_a.ide.lsp.api.command

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.ExecuteCommandParams

/** Runs the commands of a server (`workspace/executeCommand`): of code actions, code lenses, inlay hints and completion items. */
object LanguageServerCommand {
    /** Sends [params] to the server of [configuration] without waiting for its answer. */
    fun executeCommand(configuration: LanguageServerConfiguration<*>, params: ExecuteCommandParams) {
        // The lambda runs against the server proxy; the future of executeCommand goes to
        // sendRequest and never reaches the caller.
        configuration.sendRequest { it.workspaceService.executeCommand(params) }
    }
}
