// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

/** The completion popup of [editor]: [items] in the order shown, for the identifier [prefix] typed before the caret. */
class Lookup internal constructor(
    private val project: Project,
    val editor: Editor,
    private val file: PsiFile,
    val prefix: String,
    val items: List<LookupElement>,
) {
    /**
     * Chooses [item] with the key [completionChar] (`\n` for Enter, `\t` for Tab, which replaces), as the user does:
     * on the EDT and in one write command, its lookup string replaces the prefix, the item finishes its insertion and
     * then, unless it declined, the key's character is typed (Enter and Tab type none). The popup closes, and the
     * insertion's later runnable runs after it on the EDT.
     */
    fun finishLookup(completionChar: Char, item: LookupElement) = ApplicationManager.getApplication().invokeAndWait {
        LookupManager.show(editor, null)
        val caret = editor.caretModel.offset
        val start = caret - prefix.length
        val context = InsertionContext(file, editor, completionChar, start, start + item.lookupString.length)
        try {
            WriteCommandAction.runWriteCommandAction(project, "Choose Lookup Item", null, {
                // Only the prefix before the caret is replaced, even for Tab. In the platform, Tab
                // also replaces the identifier after the caret.
                editor.document.replaceString(start, caret, item.lookupString)
                editor.document.addDocumentListener(context)
                editor.caretModel.moveToOffset(context.tailOffset)
                item.handleInsert(context)
                if (context.addCompletionChar && completionChar != '\n' && completionChar != '\t') {
                    editor.document.insertString(context.tailOffset, completionChar.toString())
                }
            })
        } finally {
            editor.document.removeDocumentListener(context)
        }
        context.later?.let { ApplicationManager.getApplication().invokeLater(it) }
    }
}

object LookupManager {
    private val active = ConcurrentHashMap<Editor, Lookup>()

    /** The popup shown in [editor], null when none is. */
    @JvmStatic
    fun getActiveLookup(editor: Editor?): Lookup? = editor?.let { active[it] }

    /** Shows [lookup] in [editor] instead of the popup there, or closes that popup. */
    internal fun show(editor: Editor, lookup: Lookup?) {
        if (lookup == null) active.remove(editor) else active[editor] = lookup
    }
}
