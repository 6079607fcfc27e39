package dev.j_a.ide.lsp.features.semanticToken

/**
 * The cached response of the Language Server for a particular document version.
 *
 * @property resultId A result ID handed out by the Language Server in case the tokens are not valid anymore.
 * @property documentVersion The version of the document that this token information refers to.
 * @property serverData The integer list of semantic tokens handed out by the language server, for debug purposes.
 * @property transformedServerData The semantic tokens markup ranges calculated from the server data.
 */
internal data class CachedSemanticTokens(
    /** A result ID handed out by the Language Server in case the tokens are not valid anymore. */
    val resultId: String?,

    /** The version of the document that this token information refers to. */
    val documentVersion: Int,

    /** The integer list of semantic tokens handed out by the language server, for debug purposes. */
    val serverData: List<Int>,

    /** The semantic tokens markup ranges calculated from the server data. */
    val transformedServerData: List<SemanticTokenMarkup>,
) {

    /**
     * Checks whether this cache entry is still valid for the specified [currentDocumentVersion].
     */
    fun isValid(currentDocumentVersion: Int) = documentVersion == currentDocumentVersion
}
