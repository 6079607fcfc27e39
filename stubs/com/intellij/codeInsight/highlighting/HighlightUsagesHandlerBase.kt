// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer

/** Highlights the usages of its targets in [myEditor]: the ranges read ([readUsages]) and those written ([writeUsages]). */
abstract class HighlightUsagesHandlerBase<T : PsiElement>(protected val myEditor: Editor, protected val myFile: PsiFile) {
    protected val myReadUsages: MutableList<TextRange> = ArrayList()
    protected val myWriteUsages: MutableList<TextRange> = ArrayList()

    /**
     * The platform's handler also paints these ranges in the editor; this stub only exposes them.
     */
    val readUsages: List<TextRange> get() = myReadUsages
    val writeUsages: List<TextRange> get() = myWriteUsages

    abstract fun getTargets(): List<T>

    /** Hands the targets the user chooses to [selectionConsumer]. */
    abstract fun selectTargets(targets: List<T>, selectionConsumer: Consumer<in List<T>>)

    /** Collects the usages of [targets]. */
    abstract fun computeUsages(targets: List<T>)

    /** Highlight Usages in File: the usages of the chosen targets. */
    fun highlightUsages() = selectTargets(getTargets()) { computeUsages(it) }
}

/** Extension point `com.intellij.highlightUsagesHandlerFactory`: the handler for the caret of an editor, null where another decides. */
interface HighlightUsagesHandlerFactory {
    fun createHighlightUsagesHandler(editor: Editor, file: PsiFile): HighlightUsagesHandlerBase<*>?
}

object HighlightUsagesHandler {
    private val FACTORIES = ExtensionPointName<HighlightUsagesHandlerFactory>("com.intellij.highlightUsagesHandlerFactory")

    /** The handler the first factory makes. */
    @JvmStatic
    fun createCustomHandler(editor: Editor, file: PsiFile): HighlightUsagesHandlerBase<*>? =
        FACTORIES.extensionList.firstNotNullOfOrNull { it.createHighlightUsagesHandler(editor, file) }
}
