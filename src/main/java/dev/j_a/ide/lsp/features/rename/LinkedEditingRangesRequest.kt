/*
 * Wraps a linkedEditingRange call as a suspending function of a server, sending the stored params
 * unchanged and returning the server's possibly null result.
 */
package dev.j_a.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.services.LanguageServer

internal class LinkedEditingRangesRequest(private val params: LinkedEditingRangeParams) : suspend (SuspendingLanguageServer<out LanguageServer>) -> LinkedEditingRanges? {

    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): LinkedEditingRanges?{
        val textDocumentService = server.textDocumentService
        return textDocumentService.linkedEditingRange(params)
    }

}
