// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.formatting.service

import com.intellij.formatting.FormattingContext
import com.intellij.openapi.util.TextRange

/** What an [AsyncDocumentFormattingService] is asked to format, and where its task hands the result. */
interface AsyncFormattingRequest {
    val context: FormattingContext

    /** The ranges to format, in the document's offsets. */
    val formattingRanges: List<TextRange>

    fun canChangeWhitespaceOnly(): Boolean

    /** The formatted text of the whole document; null leaves it unchanged. */
    fun onTextReady(updatedText: String?)

    fun onError(title: String, message: String)
}
