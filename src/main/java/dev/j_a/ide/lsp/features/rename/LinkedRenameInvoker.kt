/*
 * Starts the platform's registered rename action for a linked editing range target. It is shaped
 * as a suspending function of a coroutine scope, which it does not use.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor

import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import kotlinx.coroutines.CoroutineScope

internal class LinkedRenameInvoker(private val editor: Editor, private val target: LinkedEditingRangeTarget) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The parent context comes from the editor component, while SYMBOLS and EDITOR are set
        // explicitly so the rename action sees this target as the only symbol.
        val dataContext = SimpleDataContext.builder()
            .setParent(DataManager.getInstance().getDataContext(editor.component))
            .add(CommonDataKeys.SYMBOLS, listOf(target))
            .add(CommonDataKeys.EDITOR, editor)
            .build()

        // If no action is registered under this id, the method returns without doing anything.
        val renameAction = ActionUtil.getAction("RenameElement") ?: return
        ActionUtil.invokeAction(renameAction, dataContext, "EditorInlay", null, null)
    }

}
