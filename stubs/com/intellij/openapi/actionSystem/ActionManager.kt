// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.actionSystem

import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction
import com.intellij.codeInsight.navigation.actions.GotoSuperAction
import com.intellij.ide.actions.GotoClassAction
import com.intellij.ide.actions.GotoSymbolAction
import com.intellij.ide.hierarchy.actions.BrowseHierarchyActionBase
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.messages.newInstance

/** The actions of the IDE and of the plugin descriptors (`<actions>`), by id, each created once. */
@Service
class ActionManager {
    private val actions = HashMap<String, AnAction>()

    fun getAction(id: String): AnAction? = synchronized(actions) {
        actions[id] ?: (IDE_ACTIONS[id]?.invoke() ?: ComponentManagerImpl.descriptor.actions[id]?.get("class")?.let {
            newInstance(Class.forName(it), emptyList()) as AnAction
        })?.also { actions[id] = it }
    }

    /**
     * The user presses the shortcut of action [actionId] in [editor]. Of the actions bound to it (that action and the ones
     * registered with its `use-shortcut-of`), ordered by the `com.intellij.actionPromoter` extensions, the first one that its
     * update enables is performed on the EDT; false when none is enabled.
     */
    fun pressShortcutOf(actionId: String, editor: Editor): Boolean {
        val application = ApplicationManager.getApplication()
        val context = DataContext { id ->
            when (id) {
                CommonDataKeys.PROJECT.name -> editor.project
                CommonDataKeys.EDITOR.name -> editor
                CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
                CommonDataKeys.PSI_FILE.name -> editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
                else -> null
            }
        }
        val bound = (listOf(actionId) + ComponentManagerImpl.descriptor.actions.filterValues { it["use-shortcut-of"] == actionId }.keys).mapNotNull(::getAction)
        val ordered = PROMOTERS.extensionList.fold(bound) { actions, promoter -> promoter.promote(actions, context)?.let { it + (actions - it.toSet()) } ?: actions }
        val (action, event) = ordered.asSequence().map { action ->
            action to AnActionEvent(context, ActionPlaces.KEYBOARD_SHORTCUT).also { event ->
                if (action.getActionUpdateThread() == ActionUpdateThread.BGT) {
                    application.executeOnPooledThread { application.runReadAction { action.update(event) } }.get()
                } else {
                    application.invokeAndWait { action.update(event) }
                }
            }
        }.firstOrNull { (_, event) -> event.presentation.isEnabledAndVisible } ?: return false
        application.invokeAndWait { action.actionPerformed(event) }
        return true
    }

    companion object {
        private val PROMOTERS = ExtensionPointName<ActionPromoter>("com.intellij.actionPromoter")

        /** The IDE's own actions the stand-in has. */
        private val IDE_ACTIONS = mapOf("GotoDeclaration" to ::GotoDeclarationAction, "GotoClass" to ::GotoClassAction, "GotoSymbol" to ::GotoSymbolAction) +
            mapOf<String, () -> AnAction>(
                "GotoSuperMethod" to ::GotoSuperAction,
                "CallHierarchy" to { BrowseHierarchyActionBase(LanguageExtension("com.intellij.callHierarchyProvider")) },
                "TypeHierarchy" to { BrowseHierarchyActionBase(LanguageExtension("com.intellij.typeHierarchyProvider")) },
                "CallHierarchyPopupMenu" to ::DefaultActionGroup,
            )

        @JvmStatic
        fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)
    }
}
