// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.refactoring.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.model.psi.impl.targetSymbols
import com.intellij.model.search.SearchService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import com.intellij.refactoring.rename.api.PsiModifiableRenameUsage
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters

/**
 * Rename at the caret (`RenameElement`). The data context gets the symbols at the caret where it holds none; the
 * `com.intellij.renamerFactory` extensions make their renamers for it, and a symbol that is a [RenameTarget] is renamed
 * in place. The first renamer is performed, on the EDT; without one a hint says so.
 */
class RenameElementAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
        val symbols = e.getData(CommonDataKeys.SYMBOLS)
            ?: runWithModalProgressBlocking(project, "Resolving symbols...") { readAction { targetSymbols(file, editor.caretModel.offset) } }
        val context = SimpleDataContext.builder().setParent(e.dataContext).add(CommonDataKeys.SYMBOLS, symbols).build()
        val renamers = FACTORIES.extensionList.flatMap { it.createRenamers(context) } + symbols.filterIsInstance<RenameTarget>().map { InplaceRenamer(project, editor, it) }
        // Always the first renamer; the IDE lets the user choose when there are several.
        renamers.firstOrNull()?.performRename() ?: HintManager.getInstance().showErrorHint(editor, "Cannot perform refactoring: there is nothing to rename at the caret")
    }

    /**
     * Renames [target] in the editor: each of its usages (`com.intellij.searcher` for [RenameUsageSearchParameters]) is
     * replaced, in one command, by the name the user types there ([Messages.answer], else the old name), if the target's
     * validator accepts it; else the validator's message is shown as a hint.
     */
    private class InplaceRenamer(private val project: Project, private val editor: Editor, private val target: RenameTarget) : Renamer {
        override fun getPresentableText(): String = "Rename ${target.targetName}"

        override fun performRename() {
            val usages = runWithModalProgressBlocking(project, "Finding usages...") {
                readAction { SearchService.search(RenameUsageSearchParameters(project, target)) }
            }.filterIsInstance<PsiModifiableRenameUsage>()
            val newName = Messages.answer ?: target.targetName
            target.validator().validate(newName).message?.let {
                HintManager.getInstance().showErrorHint(editor, it)
                return
            }
            println("[rename in place] ${target.targetName} -> $newName")
            WriteCommandAction.runWriteCommandAction(project, "Rename", null, {
                usages.sortedByDescending { it.range.startOffset }.forEach { it.file.fileDocument.replaceString(it.range.startOffset, it.range.endOffset, newName) }
            })
        }
    }

    private companion object {
        val FACTORIES = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory")
    }
}
