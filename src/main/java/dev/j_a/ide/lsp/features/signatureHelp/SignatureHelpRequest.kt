/*
 * Wraps fixed signature help parameters as a suspending function that asks a given language
 * server's text document service for signature help and returns its possibly null result.
 */
package dev.j_a.ide.lsp.features.signatureHelp

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Implementing the suspend function type lets an instance be passed wherever a server-taking
 * suspend lambda is expected.
 */
internal class SignatureHelpRequest(
  private val signatureHelpParams: SignatureHelpParams
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> SignatureHelp? {
  override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): SignatureHelp? {
    return server.textDocumentService.signatureHelp(signatureHelpParams)
  }
}
