/*
 * Pairs a document URI with an optional registered id, compared by both values.
 */
package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.api.uri.DocumentUri

internal data class UriWithIdentifier(val documentUri: DocumentUri, val registeredId: String?)
