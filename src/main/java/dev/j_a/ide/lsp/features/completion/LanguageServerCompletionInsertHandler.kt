/*
 * Applies a chosen language-server completion item to the editor inside a write action. It reads
 * the LSP item from the lookup element's object, and the defaults, server configuration and start
 * offset from its user data. It then removes the text that completion already inserted and picks
 * one primary edit range and text. Snippet text is run as a live template after that range is
 * cleared. Other text is written together with the additional edits through range markers. Any
 * command on the item is deferred until insertion finishes.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.model.Pointer
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InsertTextFormat

/**
 * The responsible code for inserting an item from the completion item
 **/
internal object LanguageServerCompletionInsertHandler : InsertHandler<LookupElement> {

    /**
     * The document edits below need write access, which the inner method asserts.
     */
    override fun handleInsert(context: InsertionContext, item: LookupElement) {
        WriteAction.run<Nothing> { handleInsertInWriteAction(item, context) }
    }

    private fun handleInsertInWriteAction(item: LookupElement, context: InsertionContext) {
        ThreadingAssertions.assertWriteAccess()
        // Precondition: the lookup object is a Pointer whose target is a
        // LanguageServerDocumentationSymbol wrapping the LSP item.
        val completionItem = ((item.`object` as Pointer<*>).dereference() as LanguageServerDocumentationSymbol).item
        val itemDefaults = item.getUserData(LanguageServerCompletionSupport.ITEM_DEFAULTS_KEY)
        // The server configuration must be stored on every element this handler sees, because the
        // position encoding and command execution depend on it.
        val serverConfiguration = item.getUserData(LanguageServerCompletionSupport.SERVER_CONFIGURATION_KEY)!!
        val isTab = context.completionChar == '\t'
        // Precedence: the item's own format, then the list defaults, then plain text.
        val format = completionItem.insertTextFormat ?: itemDefaults?.insertTextFormat ?: InsertTextFormat.PlainText
        val positionEncoding = serverConfiguration.positionEncoding
        // apply the changes
        val document = context.document
        // The typed completion character is not added, since the server's edit alone decides the
        // final text.
        context.setAddCompletionChar(false)
        context.editor.caretModel.moveToOffset(context.tailOffset)
        // Removes whatever lies between the stored start offset and the tail, so server ranges
        // that are computed next see the text without the lookup string. When the tail is not past
        // the start, nothing is deleted.
        val startOffset = item.getUserData(LanguageServerCompletionSupport.START_OFFSET_KEY)!!
        if (context.tailOffset > startOffset) {
            context.document.deleteString(startOffset, context.tailOffset)
        }
        // range markers keep the additional edits valid while the document changes
        val afterEdits =
            completionItem.additionalTextEdits?.map { rangedText ->
                document.createRangeMarker(
                    rangeToTextRange(
                        positionEncoding,
                        document,
                        rangedText.range
                    )
                ) to rangedText.newText
            } ?: emptyList()

        // The primary edit comes from the item's textEdit, else from the list's default edit
        // range, else from a range found in the document.
        val textEdit = if (completionItem.textEdit != null) {
            val edit = completionItem.textEdit
            if (edit.isLeft) {
                rangeToTextRange(positionEncoding, document, edit.left.range) to edit.left.newText
            } else {
                // check if we only want to insert, or exchange / replace the text with new one
                val editRange = if (isTab) edit.right.replace else edit.right.insert
                rangeToTextRange(positionEncoding, document, editRange) to edit.right.newText
            }
        } else if (itemDefaults?.editRange != null) {
            val defaultEditRange = itemDefaults.editRange
            // The default edit range is paired with textEditText, falling back to label;
            // insertText is not used on this path.
            val insertText = completionItem.textEditText ?: completionItem.label
            if (defaultEditRange.isLeft) {
                rangeToTextRange(positionEncoding, document, defaultEditRange.left) to insertText
            } else {
                // if we have a "tab", offer the replacement range
                val editRange = if (isTab) defaultEditRange.right.replace else defaultEditRange.right.insert
                rangeToTextRange(positionEncoding, document, editRange) to insertText
            }
        } else {
            // no textEdit, so try to use the current element text as edit
            val endOffset = context.tailOffset
            val insertText = completionItem.insertText ?: completionItem.label
            val minimalStartOffset = context.startOffset
            var fixedStartOffset = minimalStartOffset
            // Advances the start until the document text up to endOffset is a prefix of
            // insertText. For example, with "ab.pr" before the tail and insertText "print", the
            // range shrinks to "pr", which is then replaced. With no match, it ends as an empty
            // range at endOffset, which is a plain insertion.
            while (fixedStartOffset < endOffset &&
                !insertText.startsWith(document.text.substring(fixedStartOffset, endOffset))
            ) {
                fixedStartOffset++
            }
            TextRange(fixedStartOffset, endOffset) to insertText
        }

        // The template starts at the caret, so the target range is cleared first. The additional
        // edits run afterwards, through markers that have tracked these changes.
        if (format == InsertTextFormat.Snippet) {
            if (!textEdit.first.isEmpty) {
                context.document.deleteString(textEdit.first.startOffset, textEdit.first.endOffset)
            }
            insertSnippet(
                context.editor,
                textEdit.second,
                ContextVariableValueProvider(
                    serverConfiguration.descriptor.clientCustomization,
                    context
                )
            )
            TextEdits.applyRangeMarkersWithTextInWriteAction(document, afterEdits)
        } else {
            // apply the primary edit together with the additional edits
            val primaryEdit = document.createRangeMarker(textEdit.first) to textEdit.second
            TextEdits.applyRangeMarkersWithTextInWriteAction(
                document,
                listOf(primaryEdit) + afterEdits
            )
            // Places the caret after the inserted text. For example, a range starting at 10 with
            // text "print" puts it at 15. This is skipped if the marker was invalidated by the
            // edits.
            if (primaryEdit.first.isValid) {
                context.editor.caretModel.moveToOffset(primaryEdit.first.startOffset + textEdit.second.length)
            }
        }
        // execute an actual command later, at least after the other insertions
        if (completionItem.command != null) {
            // The later runnable runs after insertion completes, so the command sees the final
            // document.
            context.setLaterRunnable {
                val command = completionItem.command
                LanguageServerCommand.executeCommand(
                    serverConfiguration,
                    ExecuteCommandParams(
                        command.command,
                        command.arguments
                    )
                )
            }
        }
    }

    private fun insertSnippet(
        editor: Editor,
        snippetText: String,
        valueProvider: ContextVariableValueProvider
    ) {
        // With empty text, no project, or a snippet that cannot be converted, the method returns
        // without inserting anything.
        if (snippetText.isEmpty()) return
        val project = editor.project ?: return
        val template = CompletionSnippets.convertSnippetToTemplate(project, snippetText, valueProvider) ?: return
        TemplateManager.getInstance(project).startTemplate(
            editor,
            template
        )
    }
}
